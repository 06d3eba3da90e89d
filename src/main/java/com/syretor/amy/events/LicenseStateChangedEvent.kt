/*
 * Event reporting a license state change, with an optional license string.
 */
package com.syretor.amy.events

import com.syretor.amy.security.LicenseState
import com.syretor.eventmanager.EventBase

class LicenseStateChangedEvent(source: Any, val license: String?, val state: LicenseState)
	: EventBase(source)
