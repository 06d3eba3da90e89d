/*
 * Exposes the current audio input, which may be null, and lets handlers subscribe to and
 * unsubscribe from input-changed events.
 */
package com.syretor.audiomanagement.input

import com.syretor.audiomanagement.input.events.AudioInputChangedEvent
import com.syretor.eventmanager.EventHandler

public interface AudioInputProvider {
    public fun getAudioInput(): AudioInput?

    public fun addAudioInputChangedEventHandler(eventHandler: EventHandler<AudioInputChangedEvent>)

    public fun removeAudioInputChangedEventHandler(eventHandler: EventHandler<AudioInputChangedEvent>)
}
