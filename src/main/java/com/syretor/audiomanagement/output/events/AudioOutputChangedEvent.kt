package com.syretor.audiomanagement.output.events

import com.syretor.audiomanagement.output.AudioOutput
import com.syretor.eventmanager.EventBase

/**
 * Raised when another audio output is set.
 */
class AudioOutputChangedEvent(source: Any, val newAudioOutput: AudioOutput) : EventBase(source)
