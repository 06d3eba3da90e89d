package com.syretor.audiomanagement.input.events

import com.syretor.audiomanagement.input.InputState
import com.syretor.eventmanager.EventBase

/**
 * Raised when the audio input changes state, carrying both previous and new states.
 */
class AudioInputStateChangedEvent(
    source: Any,
    val oldState: InputState,
    val newState: InputState) : EventBase(source)
