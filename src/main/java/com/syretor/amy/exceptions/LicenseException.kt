package com.syretor.amy.exceptions

import com.syretor.amy.security.LicenseState

/**
 * Thrown when the client's license has issues
 * @param state The current license state
 */
class LicenseException(val state: LicenseState) : AmyException("The license is invalid")
