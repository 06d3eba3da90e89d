/*
 * Front for audio capture: start picks its behaviour from a detection profile, stop ends it,
 * inputState reports progress, and handlers receive recorded audio events.
 */
package com.syretor.amy.media

import com.syretor.amy.DetectionProfile
import com.syretor.audiomanagement.input.InputState
import com.syretor.audiomanagement.input.events.AudioRecordedEvent
import com.syretor.eventmanager.EventHandler

interface InputStrategy {
    val inputState: InputState
    fun start(profile: DetectionProfile, chunkSize: Int, sampleRate: Int)
    fun stop()
    fun addAudioRecordedEventHandler(handler: EventHandler<AudioRecordedEvent>)
    fun removeAudioRecordedEventHandler(handler: EventHandler<AudioRecordedEvent>)
}
