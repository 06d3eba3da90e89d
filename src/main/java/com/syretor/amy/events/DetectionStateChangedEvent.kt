/*
 * Event reporting a detection state change, holding the old and new states.
 */
package com.syretor.amy.events

import com.syretor.amy.DetectionState
import com.syretor.eventmanager.EventBase

class DetectionStateChangedEvent(
	source: Any,
	val oldState: DetectionState,
	val newState: DetectionState) : EventBase(source)
