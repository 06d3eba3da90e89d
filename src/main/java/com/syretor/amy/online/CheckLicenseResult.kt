/*
 * Pairs the license string returned by the server with its parsed state.
 */
package com.syretor.amy.online

import com.syretor.amy.security.LicenseState

class CheckLicenseResult(val license: String?, val state: LicenseState)
