/*
 * Declares the microphone input contract: start opens recording with a chunk size and sample rate
 * and returns the handle stop expects, and recorded audio reaches subscribers as
 * AudioRecordedEvent.
 */
package com.syretor.audiomanagement

import com.syretor.audiomanagement.input.InputState
import com.syretor.audiomanagement.input.events.AudioRecordedEvent
import com.syretor.eventmanager.EventHandler

interface AudioInputManager : Disposable {
    val state: InputState

    fun start(chunkSize: Int, sampleRate: Int): Int

    fun stop(inputHandle: Int)

    fun pause()

    fun resume()

    fun setProcessRecordedDataMultiThread(processRecordedDataMultiThread: Boolean)

    fun addAudioRecordedEventHandler(handler: EventHandler<AudioRecordedEvent>)

    fun removeAudioRecordedEventHandler(handler: EventHandler<AudioRecordedEvent>)
}
