package com.syretor.audiomanagement.input.events

import com.syretor.audiomanagement.input.AudioData
import com.syretor.eventmanager.ErrorEvent

/**
 * Raised for each recorded chunk, or for a recording error; data is null when the event carries
 * an error.
 */
class AudioRecordedEvent : ErrorEvent {
    /**
     * Only the first constructor sets it.
     */
    var data: AudioData? = null
        private set
    val chunkSize: Int
    val sampleRate: Int

    constructor(source: Any, data: AudioData, chunkSize: Int, sampleRate: Int) : super(source) {
        this.data = data
        this.chunkSize = chunkSize
        this.sampleRate = sampleRate
    }

    /**
     * In the error form data stays null, while chunkSize and sampleRate still carry the
     * recording's settings.
     */
    constructor(source: Any, error: Exception, chunkSize: Int, sampleRate: Int) : super(source, error) {
        this.chunkSize = chunkSize
        this.sampleRate = sampleRate
    }
}
