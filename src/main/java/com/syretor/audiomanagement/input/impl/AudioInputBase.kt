/*
 * Settings and listeners live on the input and are copied to each recorder thread when doRecord
 * makes it. The three listeners that the thread holds are also pushed to the current thread
 * whenever they are set, so a change reaches a recording already running. pause, resume, stop and
 * getState act on the most recent thread, and before any recording they do nothing or report
 * STOPPED. createRecorderThread reads the chunk size, sample rate and multi-thread flag, so a
 * change to them takes effect at the next doRecord.
 */
package com.syretor.audiomanagement.input.impl

import com.syretor.audiomanagement.common.AudioInputStateChangedListener
import com.syretor.audiomanagement.common.OnErrorListener
import com.syretor.audiomanagement.input.AudioBufferReadyListener
import com.syretor.audiomanagement.input.AudioInput
import com.syretor.audiomanagement.input.AudioInputStoppedListener
import com.syretor.audiomanagement.input.InputState
import com.syretor.audiomanagement.input.MultiThreadAudioInput
import com.syretor.logging.Logger

/**
 * Common base of the audio inputs: keeps the listeners and the recording settings, and records on
 * a new recorder thread, made by the subclass, each time recording starts.
 */
abstract class AudioInputBase(protected val logger: Logger) : AudioInput, MultiThreadAudioInput {

    private var audioBufferReadyListener: AudioBufferReadyListener? = null
    private var onErrorListener: OnErrorListener? = null
    private var audioInputStoppedListener: AudioInputStoppedListener? = null
    private var onStateChangedListener: AudioInputStateChangedListener? = null
    private var chunkSize = 0
    private var sampleRate = 0
    private var processRecordedDataMultiThread = false

    /**
     * The thread of the current recording; null before the first one.
     */
    private var recorderThread: RecorderThreadBase? = null

    /**
     * Makes the thread that reads the input, with the current chunk size, sample rate and
     * multi-thread flag.
     */
    protected abstract fun createRecorderThread(): RecorderThreadBase

    /**
     * Stops any recording still running and starts a new recorder thread wired to the listeners.
     */
    protected fun doRecord() {
        // The previous thread is told to stop before it is replaced, since once recorderThread
        // points at the new one, pause, resume and stop no longer reach it.
        recorderThread?.stopRecording()
        val thread = createRecorderThread()
        // Listeners are attached before start, so the first buffer, error or state change already
        // finds them.
        thread.audioBufferReadyListener = audioBufferReadyListener
        thread.onErrorListener = onErrorListener
        thread.onStateChangedListener = onStateChangedListener
        // The field is set before start, so getState, pause or stop called right after doRecord
        // act on the new thread.
        recorderThread = thread
        thread.start()
    }

    override fun getState(): InputState = recorderThread?.getRecordingState() ?: InputState.STOPPED

    override fun pause() {
        recorderThread?.pauseRecording()
    }

    override fun resume() {
        recorderThread?.resumeRecording()
    }

    override fun stop() {
        recorderThread?.stopRecording()
    }

    override fun setAudioBufferReadyListener(listener: AudioBufferReadyListener?) {
        audioBufferReadyListener = listener
        recorderThread?.audioBufferReadyListener = listener
    }

    override fun getAudioBufferReadyListener(): AudioBufferReadyListener? = audioBufferReadyListener

    override fun setOnErrorListener(listener: OnErrorListener?) {
        onErrorListener = listener
        recorderThread?.onErrorListener = listener
    }

    override fun getOnErrorListener(): OnErrorListener? = onErrorListener

    override fun setAudioInputStoppedListener(listener: AudioInputStoppedListener?) {
        // Not copied to any thread: the thread made by createRecorderThread has to reach this
        // listener itself, as FileAudioInputBase does by reading it when the input ends.
        audioInputStoppedListener = listener
    }

    override fun getAudioInputStoppedListener(): AudioInputStoppedListener? = audioInputStoppedListener

    override fun setOnStateChangedListener(listener: AudioInputStateChangedListener?) {
        onStateChangedListener = listener
        recorderThread?.onStateChangedListener = listener
    }

    override fun getOnStateChangedListener(): AudioInputStateChangedListener? = onStateChangedListener

    override fun setChunkSize(chunkSize: Int) {
        this.chunkSize = chunkSize
    }

    override fun getChunkSize(): Int = chunkSize

    override fun setSampleRate(sampleRate: Int) {
        this.sampleRate = sampleRate
    }

    override fun getSampleRate(): Int = sampleRate

    override fun setProcessRecordedDataMultiThread(processRecordedDataMultiThread: Boolean) {
        this.processRecordedDataMultiThread = processRecordedDataMultiThread
    }

    override fun getProcessRecordedDataMultiThread(): Boolean = processRecordedDataMultiThread
}
