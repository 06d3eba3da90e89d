/*
 * Keeps the algorithm chosen by the most recent start and sends stop and state queries to it,
 * while handler registration goes straight to the audio input manager.
 */
package com.syretor.amy.media.impl

import com.syretor.amy.DetectionProfile
import com.syretor.amy.media.InputAlgorithm
import com.syretor.amy.media.InputAlgorithmFactory
import com.syretor.amy.media.InputStrategy
import com.syretor.audiomanagement.AudioInputManager
import com.syretor.audiomanagement.input.InputState
import com.syretor.audiomanagement.input.events.AudioRecordedEvent
import com.syretor.eventmanager.EventHandler

class InputStrategyImpl(
    private val inputAlgorithmFactory: InputAlgorithmFactory,
    private val audioInputManager: AudioInputManager
) :
    InputStrategy {

    private var algorithm: InputAlgorithm? = null

    override fun start(profile: DetectionProfile, chunkSize: Int, sampleRate: Int) {
        // The algorithm from an earlier start is replaced here without being stopped, so call stop
        // before starting with another profile.
        algorithm = inputAlgorithmFactory.algorithm(profile)
        algorithm!!.start(chunkSize, sampleRate);
    }

    override fun stop() {
        // Calling stop before any start does nothing.
        algorithm?.stop()
    }

    override val inputState: InputState
        get() = algorithm?.state ?: InputState.STOPPED

    override fun addAudioRecordedEventHandler(handler: EventHandler<AudioRecordedEvent>) {
        audioInputManager.addAudioRecordedEventHandler(handler)
    }

    override fun removeAudioRecordedEventHandler(handler: EventHandler<AudioRecordedEvent>) {
        audioInputManager.removeAudioRecordedEventHandler(handler)
    }

}
