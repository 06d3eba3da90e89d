package com.syretor.audiomanagement.input.events

import com.syretor.audiomanagement.input.AudioInput
import com.syretor.eventmanager.EventBase

/**
 * Raised when another audio input is set.
 */
class AudioInputChangedEvent(source: Any, private val newAudioInput: AudioInput) : EventBase(source) {
    /**
     * The input just set; the provider already returns it when this event is raised.
     */
    fun getNewAudioInput(): AudioInput = newAudioInput
}
