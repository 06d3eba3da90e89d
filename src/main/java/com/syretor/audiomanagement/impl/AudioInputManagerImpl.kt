/*
 * Shares one audio input among several callers by issuing integer recording handles and turning
 * the input's callbacks into events on the event manager. A start call picks the input, wires the
 * manager's listeners into it and starts it. Later starts with the same chunk size and sample rate
 * only add a handle. Buffers become AudioRecordedEvent while the running flag is set, and errors
 * become the same event type carrying an exception. Releasing the last handle, an error other than
 * a missing microphone, or the input reporting its own stop clears the handles and the flag.
 */
package com.syretor.audiomanagement.impl

import com.syretor.audiomanagement.AudioInputManager
import com.syretor.audiomanagement.AudioSettings
import com.syretor.audiomanagement.Disposable
import com.syretor.audiomanagement.input.AudioBufferReadyListener
import com.syretor.audiomanagement.input.AudioData
import com.syretor.audiomanagement.input.AudioInput
import com.syretor.audiomanagement.input.AudioInputProvider
import com.syretor.audiomanagement.input.AudioInputSources
import com.syretor.audiomanagement.input.AudioInputStoppedListener
import com.syretor.audiomanagement.input.InputState
import com.syretor.audiomanagement.input.MultiThreadAudioInput
import com.syretor.audiomanagement.input.events.AudioInputChangedEvent
import com.syretor.audiomanagement.input.events.AudioInputStateChangedEvent
import com.syretor.audiomanagement.input.events.AudioInputStoppedCause
import com.syretor.audiomanagement.input.events.AudioInputStoppedEvent
import com.syretor.audiomanagement.input.events.AudioRecordedEvent
import com.syretor.audiomanagement.input.exceptions.MicNotAvailableException
import com.syretor.audiomanagement.input.exceptions.RecordingAudioException
import com.syretor.eventmanager.EventHandler
import com.syretor.eventmanager.EventManager
import com.syretor.logging.Logger

class AudioInputManagerImpl(
    private val logger: Logger,
    private val eventManager: EventManager,
    private val audioInputProvider: AudioInputProvider,
    private val audioInputSources: AudioInputSources,
    private val settings: AudioSettings
) : AudioInputManager {

    /**
     * The first non-null source wins: the provider's input, then the settings, then the default
     * from the input sources.
     */
    private fun getConfiguredAudioInput() =
        this.audioInputProvider.getAudioInput()
            ?: this.settings.getAudioInput()
            ?: this.audioInputSources.getDefault()

    private var audioInput: AudioInput? = null
    private var recordingChunkSize: Int = 0
    private var recordingSampleRate: Int = 0
    private var lastRecordingHandleGenerated = 0
    /**
     * Kept so the choice can be reapplied whenever a different input is installed.
     */
    private var processRecordedDataMultiThread: Boolean = false

    /**
     * Reports STOPPED until an input has been installed.
     */
    override val state: InputState get() {
        return this.audioInput?.getState() ?: InputState.STOPPED
    }

    private var isRecordProcessRunning: Boolean = false

    init {
        this.audioInputProvider.addAudioInputChangedEventHandler(object :
            EventHandler<AudioInputChangedEvent> {
            override fun handle(e: AudioInputChangedEvent) {
                // Identity comparison: a change event naming the input already in use causes no
                // reset.
                if (e.getNewAudioInput() !== audioInput) {
                    resetAudioInput()
                }
            }
        })
    }

    /**
     * Open recording handles; recording stops only when the last one is released.
     */
    private val recordingHandles = mutableListOf<Int>()

    /**
     * Called when the input ends on its own. Handles and the flag are cleared without calling stop
     * again, then subscribers get the cause.
     */
    private val audioInputStoppedListener = object : AudioInputStoppedListener {
        override fun audioScanStopped(cause: AudioInputStoppedCause) {
            this@AudioInputManagerImpl.clearRecording()
            this@AudioInputManagerImpl.eventManager.trigger(AudioInputStoppedEvent(this, cause))
        }
    }

    private val onAudioInputErrorListener = object :
        com.syretor.audiomanagement.common.OnErrorListener {
        override fun onError(cause: Exception) {
            // Errors reach the same subscribers as audio data, with the chunk size and sample rate
            // current at the time of the error.
            this@AudioInputManagerImpl.eventManager.trigger(
                AudioRecordedEvent(
                    this,
                    RecordingAudioException(cause),
                    this@AudioInputManagerImpl.recordingChunkSize,
                    this@AudioInputManagerImpl.recordingSampleRate
                )
            )
            // We can't stop record on mic unauthorized
            if (cause !is MicNotAvailableException) {
                // Any other error ends every recording session and invalidates all handles.
                this@AudioInputManagerImpl.stopRecord()
                this@AudioInputManagerImpl.isRecordProcessRunning = false
            }
        }
    }

    private val onAudioInputStateChangeListener = object :
        com.syretor.audiomanagement.common.AudioInputStateChangedListener {
        override fun onStateChange(oldState: InputState, newState: InputState) {
            this@AudioInputManagerImpl.eventManager.trigger(
                AudioInputStateChangedEvent(
                    this,
                    oldState,
                    newState
                )
            )
        }
    }

    private val bufferReadyListener = object : AudioBufferReadyListener {
        override fun audioScanned(audioSample: ByteArray?) {
            // Buffers that arrive while no recording is running, for example during or after a
            // stop, are dropped.
            if (this@AudioInputManagerImpl.isRecordProcessRunning) {
                this@AudioInputManagerImpl.eventManager.trigger(
                    AudioRecordedEvent(
                        this,
                        AudioData(audioSample),
                        this@AudioInputManagerImpl.recordingChunkSize,
                        this@AudioInputManagerImpl.recordingSampleRate
                    )
                )
            }
        }
    }

    override fun start(chunkSize: Int, sampleRate: Int): Int {
        return this.innerStartRecord(chunkSize, sampleRate)
    }

    /**
     * Several callers can share one running recording only with the same chunk size and sample
     * rate; a mismatch returns -1 and no handle is issued. Each successful call returns a new
     * handle.
     */
    private fun innerStartRecord(chunkSize: Int, sampleRate: Int): Int {
        // Example: while running with chunk size 1024 and rate 16000, a second call with the same
        // values returns a new handle, while a call with chunk size 2048 returns -1.
        if (this.isRecordProcessRunning) {
            if (chunkSize != this.recordingChunkSize || sampleRate != this.recordingSampleRate) {
                logger.debug("isRecordProcessRunning = true")
                return -1
            }
        } else {
            this.recordingChunkSize = chunkSize
            this.recordingSampleRate = sampleRate
            this.isRecordProcessRunning = true
            // The size and rate are stored first so the input installed here is configured with
            // them before it starts.
            this.resetAudioInput()
            this.audioInput!!.start()
        }
        val recorderHandle: Int = getRecorderHandle()
        logger.info("Recording started with handle $recorderHandle")
        return recorderHandle
    }

    /**
     * Installs the configured input, or refreshes the current one. When a different input replaces
     * the current one, the old input's started or paused state is carried over to the new one.
     */
    private fun resetAudioInput() {
        val configuredAudioInput = this.getConfiguredAudioInput()
        val audioInputChanged = configuredAudioInput !== this.audioInput
        if (audioInputChanged) {
            var audioInputWasStart = false
            var audioInputWasPaused = false
            if (this.audioInput != null) {
                // Detached before the stop, so the replaced input cannot report its end and clear
                // the new recording.
                this.audioInput!!.setAudioInputStoppedListener(null)
                // State is read before stop so it can be reproduced on the new input.
                audioInputWasStart =
                    this.audioInput!!.getState() == InputState.STARTED
                audioInputWasPaused = this.audioInput!!.getState() == InputState.PAUSED
                if (audioInputWasStart || audioInputWasPaused) {
                    this.audioInput!!.stop()
                }
                // The old input is fully detached so its late callbacks cannot reach this manager.
                this.audioInput!!.setOnErrorListener(null)
                this.audioInput!!.setOnStateChangedListener(null)
                this.audioInput!!.setAudioBufferReadyListener(null)
            }
            this.audioInput = configuredAudioInput
            this.audioInput!!.setOnErrorListener(onAudioInputErrorListener)
            this.audioInput!!.setOnStateChangedListener(onAudioInputStateChangeListener)
            this.audioInput!!.setAudioBufferReadyListener(bufferReadyListener)
            this.audioInput!!.setAudioInputStoppedListener(this.audioInputStoppedListener)
            // When no recording is running these are 0, because clearRecording resets them.
            this.audioInput!!.setChunkSize(this.recordingChunkSize)
            this.audioInput!!.setSampleRate(this.recordingSampleRate)
            this.setProcessRecordedDataMultiThread()
            logger.info("Starting recording")
            // A paused input is restored by starting and then pausing, since the new input begins
            // stopped.
            if (audioInputWasStart || audioInputWasPaused) {
                this.audioInput!!.start()
                if (audioInputWasPaused) {
                    this.audioInput!!.pause()
                }
            }
        } else {
            // The state-change listener stays attached from when this input was first installed,
            // so it is not set again here.
            this.audioInput!!.setOnErrorListener(onAudioInputErrorListener)
            this.audioInput!!.setAudioBufferReadyListener(bufferReadyListener)
            this.audioInput!!.setAudioInputStoppedListener(this.audioInputStoppedListener)
            this.audioInput!!.setChunkSize(this.recordingChunkSize)
            this.audioInput!!.setSampleRate(this.recordingSampleRate)
        }
    }

    private fun getRecorderHandle(): Int {
        return this.createRecorderHandle()
    }

    private fun createRecorderHandle(): Int {
        val handle: Int = this.generateRecorderHandle()
        this.recordingHandles.add(handle)
        return handle
    }

    /**
     * Handles start at 1 and increase; they are never reused within one manager.
     */
    private fun generateRecorderHandle(): Int {
        // Incremented before being returned, so the first handle is 1.
        this.lastRecordingHandleGenerated++
        return this.lastRecordingHandleGenerated
    }

    private fun stopRecord() {
        // The flag is cleared before the input stops, so buffers delivered during the stop are
        // dropped.
        this.clearRecording()
        this.audioInput?.stop()
    }

    private fun clearRecording() {
        logger.debug("Stopping recording completely")
        this.isRecordProcessRunning = false
        this.recordingChunkSize = 0
        this.recordingSampleRate = 0
        // With size and rate back at 0, the next start accepts any values.
        this.recordingHandles.clear()
    }

    /**
     * An unknown handle is ignored, but if no handles remain, recording is stopped anyway.
     */
    override fun stop(inputHandle: Int) {
        // Example: with handles [1, 2], stop(1) leaves [2] and keeps recording; stop(2) empties
        // the list and stops the input. Calling stop(5) with no handles also stops it.
        val recorderHandleIndex: Int = this.recordingHandles.indexOf(inputHandle)
        if (recorderHandleIndex >= 0) {
            this.recordingHandles.removeAt(recorderHandleIndex)
            logger.debug("Stopping recording with handle $inputHandle")
        }
        if (this.recordingHandles.size == 0) {
            this.stopRecord()
        }
    }

    /**
     * Pause and resume leave the handles and the running flag untouched.
     */
    override fun pause() {
        this.audioInput?.pause()
    }

    override fun resume() {
        this.audioInput?.resume()
    }

    override fun setProcessRecordedDataMultiThread(processRecordedDataMultiThread: Boolean) {
        // Applied right away when the current input supports it; inputs installed later get it in
        // resetAudioInput.
        this.processRecordedDataMultiThread = processRecordedDataMultiThread
        this.setProcessRecordedDataMultiThread()
    }

    private fun setProcessRecordedDataMultiThread() {
        if (this.audioInput != null && this.audioInput is MultiThreadAudioInput) {
            (this.audioInput as MultiThreadAudioInput).setProcessRecordedDataMultiThread(this.processRecordedDataMultiThread)
        }
    }

    override fun addAudioRecordedEventHandler(handler: EventHandler<AudioRecordedEvent>) {
        // Both data and error events are delivered to handlers registered here.
        this.eventManager.on(AudioRecordedEvent::class.java, handler)
    }

    override fun removeAudioRecordedEventHandler(handler: EventHandler<AudioRecordedEvent>) {
        this.eventManager.off(AudioRecordedEvent::class.java, handler)
    }

    /**
     * Stops the input without clearing handles or the running flag.
     */
    override fun dispose() {
        // The input is stopped before disposal, and disposal happens only if it implements
        // Disposable.
        this.audioInput?.let {
            it.stop()
            if (it is Disposable) it.dispose()
        }
    }
}
