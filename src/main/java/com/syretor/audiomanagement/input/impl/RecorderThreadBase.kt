/*
 * Runs a capture loop on its own thread and passes chunk processing to a thread pool. Subclasses
 * supply initialize, startRecorder, readAudioData and releaseRecorder, which run calls in that
 * order. Other threads steer the loop only through the recording state. However the loop ends, the
 * recorder is released, listeners are cleared and the pool is shut down.
 */
package com.syretor.audiomanagement.input.impl

import com.syretor.audiomanagement.common.AudioInputStateChangedListener
import com.syretor.audiomanagement.common.OnErrorListener
import com.syretor.audiomanagement.input.AudioBufferReadyListener
import com.syretor.audiomanagement.input.InputState
import com.syretor.logging.Logger

import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

abstract class RecorderThreadBase(
    protected var logger: Logger,
    protected var chunkSize: Int,
    protected var sampleRate: Int,
    multiThread: Boolean): Thread() {

    protected companion object {
        @JvmStatic protected val MAX_PROCESSING_THREADS = 8
        protected val MAX_PROCESSING_QUEUE_SIZE = MAX_PROCESSING_THREADS * 2
        /**
         * The queue holds at most 16 waiting tasks. When it is full, DiscardOldestPolicy drops the
         * oldest waiting task and retries the new one, so submit neither blocks nor throws.
         */
        private fun newFixedThreadPool(threadCount: Int): ExecutorService {
            return ThreadPoolExecutor(
                threadCount, threadCount,
                0L, TimeUnit.MILLISECONDS,
                LinkedBlockingQueue<Runnable>(MAX_PROCESSING_QUEUE_SIZE),
                ThreadPoolExecutor.DiscardOldestPolicy()
            )
        }
    }

    /**
     * Volatile, so the loop in run sees a state set by another thread at its next check.
     */
    @Volatile
    private var _recordingState: InputState = InputState.STOPPED
    /**
     * With one worker, chunks are processed in submission order.
     */
    protected var executor: ExecutorService = if(multiThread) newFixedThreadPool(
        MAX_PROCESSING_THREADS
    ) else newFixedThreadPool(1)

    var audioBufferReadyListener: AudioBufferReadyListener? = null
    var onErrorListener: OnErrorListener? = null
    var onStateChangedListener: AudioInputStateChangedListener? = null

    fun setRecordingState(newState: InputState){
        // The listener hears only real changes, on the thread that made them.
        if(_recordingState != newState) {
            val oldState = _recordingState
            _recordingState = newState
            onStateChangedListener?.onStateChange(oldState, newState)
        }
    }

    fun getRecordingState(): InputState{
        return _recordingState
    }

    override fun run() {
        try {
            // Set before initialize, so a stopRecording call made during initialization still
            // keeps the loop from running.
            setRecordingState(InputState.STARTED)

            initialize()

            var index = 0
            logger.debug("Starting recording")
            startRecorder()

            while (getRecordingState() != InputState.STOPPED) {
                // While paused, readAudioData is not called, and the state is rechecked every 50
                // ms.
                if (getRecordingState() == InputState.PAUSED){
                    sleep(50)
                    continue
                }
                try {
                    index = readAudioData(index)
                } catch (e: InterruptedException) {
                    // An interrupt ends the loop, and the flag is restored for later checks.
                    currentThread().interrupt()
                    break
                }
            }
            executor.shutdownNow()
        }
        catch (e: Exception) {
            // Exceptions from initialize, startRecorder or readAudioData go to onErrorListener
            // instead of ending the thread with an exception.
            onErrorListener?.onError(e)
        } finally {
            releaseRecorder()
            audioBufferReadyListener = null
            onErrorListener = null
            // shutdownNow interrupts running tasks and drops queued ones, so unprocessed chunks
            // are lost.
            executor.shutdownNow()
        }
    }

    fun stopRecording(){
        setRecordingState(InputState.STOPPED)
    }

    fun pauseRecording(){
        setRecordingState(InputState.PAUSED)
    }

    fun resumeRecording(){
        // Only a paused recorder resumes; a stopped one stays stopped.
        if(getRecordingState() == InputState.PAUSED) {
            setRecordingState(InputState.STARTED)
        }
    }

    protected abstract fun initialize()

    protected abstract fun startRecorder()

    protected abstract fun releaseRecorder()

    protected abstract fun readAudioData(index: Int): Int
}
