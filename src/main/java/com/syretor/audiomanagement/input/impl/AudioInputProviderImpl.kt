/*
 * setAudioInput stores the input and then triggers an AudioInputChangedEvent on the given event
 * manager. The handlers it reaches are the ones added and removed through this provider,
 * registered under the event class.
 */
package com.syretor.audiomanagement.input.impl

import com.syretor.audiomanagement.input.AudioInput
import com.syretor.audiomanagement.input.AudioInputProvider
import com.syretor.audiomanagement.input.AudioInputSetter
import com.syretor.audiomanagement.input.events.AudioInputChangedEvent
import com.syretor.eventmanager.EventHandler
import com.syretor.eventmanager.EventManager

/**
 * Holds the audio input chosen by the caller, null until one is set.
 */
class AudioInputProviderImpl(private val eventManager: EventManager) : AudioInputProvider, AudioInputSetter {

    private var currentAudioInput: AudioInput? = null

    override fun getAudioInput(): AudioInput? = currentAudioInput

    override fun setAudioInput(audioInput: AudioInput) {
        // Stored before the event fires, so a handler that calls getAudioInput already gets the
        // new input; setting the same input again still fires the event.
        currentAudioInput = audioInput
        eventManager.trigger(AudioInputChangedEvent(this, audioInput))
    }

    override fun addAudioInputChangedEventHandler(eventHandler: EventHandler<AudioInputChangedEvent>) {
        eventManager.on(AudioInputChangedEvent::class.java, eventHandler)
    }

    override fun removeAudioInputChangedEventHandler(eventHandler: EventHandler<AudioInputChangedEvent>) {
        eventManager.off(AudioInputChangedEvent::class.java, eventHandler)
    }
}
