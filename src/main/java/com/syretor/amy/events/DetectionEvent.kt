package com.syretor.amy.events

import com.syretor.eventmanager.ErrorEvent

class DetectionEvent : ErrorEvent {
    // Stays null when the event carries an error
    var tag: String? = null
        private set

    /**
     * Carries a detection tag; the error stays null, so listeners check which one is set.
     */
    constructor(source: Any, tag: String) : super(source) {
        this.tag = tag
    }

    constructor(source: Any, error: Exception) : super(source, error)
}
