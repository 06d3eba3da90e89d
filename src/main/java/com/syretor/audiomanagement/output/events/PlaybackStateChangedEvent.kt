package com.syretor.audiomanagement.output.events

import com.syretor.audiomanagement.output.PlaybackState
import com.syretor.audiomanagement.output.exceptions.PlayingSoundException
import com.syretor.eventmanager.ErrorEvent
import java.io.File

/**
 * Raised when a sound changes playback state, or when playing failed; a failure carries
 * PlayingSoundException and the state FAILED.
 */
class PlaybackStateChangedEvent : ErrorEvent {
    var soundData: ByteArray? = null
        private set
    var audioFile: File? = null
        private set
    /**
     * FAILED is the default so the error form, which sets nothing else, reports failure; soundData
     * and audioFile stay null there and loop stays 0.
     */
    var state: PlaybackState = PlaybackState.FAILED
        private set
    var loop: Int = 0
        private set

    constructor(source: Any, soundData: ByteArray?, audioFile: File?, state: PlaybackState, loop: Int) : super(source) {
        this.soundData = soundData
        this.audioFile = audioFile
        this.state = state
        this.loop = loop
    }

    constructor(source: Any, error: PlayingSoundException) : super(source, error)
}
