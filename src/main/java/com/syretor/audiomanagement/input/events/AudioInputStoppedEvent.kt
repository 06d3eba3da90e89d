package com.syretor.audiomanagement.input.events

import com.syretor.eventmanager.EventBase

/**
 * Raised when the audio input stopped by itself.
 */
class AudioInputStoppedEvent(source: Any, val cause: AudioInputStoppedCause) : EventBase(source)
