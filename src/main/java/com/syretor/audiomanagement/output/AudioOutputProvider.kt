/*
 * Supplies the current audio output, which may be null, and lets handlers subscribe to or
 * unsubscribe from notices that the output has changed.
 */
package com.syretor.audiomanagement.output

import com.syretor.audiomanagement.output.events.AudioOutputChangedEvent
import com.syretor.eventmanager.EventHandler

interface AudioOutputProvider {

    fun getAudioOutput(): AudioOutput?

    fun addAudioOutputChangedEventHandler(eventHandler: EventHandler<AudioOutputChangedEvent>)

    fun removeAudioOutputChangedEventHandler(eventHandler: EventHandler<AudioOutputChangedEvent>)
}
