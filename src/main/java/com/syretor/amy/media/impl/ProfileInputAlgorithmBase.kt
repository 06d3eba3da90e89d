package com.syretor.amy.media.impl

import com.syretor.amy.media.InputAlgorithm
import com.syretor.audiomanagement.AudioInputManager
import com.syretor.audiomanagement.input.InputState
import java.util.Timer
import java.util.TimerTask

/**
 * Base class for creating input profiles which allows
 * to schedule turning on or turning off of reading from the audio
 * File or other resource.
 */
abstract class ProfileInputAlgorithmBase(private val audioInputManager: AudioInputManager) : InputAlgorithm {

    /**
     * Null until start() runs; a negative handle is never passed to stop().
     */
    private var inputHandle: Int? = null
    private var sampleRate: Int = 0
    private var chunkSize: Int = 0

    var timer : Timer? = null

    /**
     * Start the audio input for the specified amount of time.
     */
    override fun start(chunkSize: Int, sampleRate: Int) {

        this.chunkSize = chunkSize
        this.sampleRate = sampleRate

        inputHandle = audioInputManager.start(chunkSize, sampleRate)

        // A negative detection time means input runs continuously with no pause cycle.
        if (detectionTime >= 0) {
            timer = Timer()
            // The first task fires after detectionTime and pauses the input, starting the
            // pause/resume alternation.
            timer!!.schedule(task(), detectionTime)
        }
    }

    /**
     * Stop the scheduling and the audio input.
     */
    @Synchronized
    override fun stop() {
        // Cancels only the most recent Timer; each cycle replaces the field with a fresh one. The
        // cleared field tells a phase task already running to schedule nothing more.
        timer?.cancel()
        timer = null

        inputHandle?.apply {
            if(this >= 0) audioInputManager.stop(this)
        }
    }

    /**
     * Get the State of the AudioInput.
     */
    override val state: InputState get() {
        return audioInputManager.state
    }

    /**
     * Get the detection time for schedulling time of the algorithm.
     *
     * @return detection time in millis
     */
    abstract val detectionTime: Long

    /**
     * Get the pause time for the scheduling of the algorithm.
     *
     * @return pause time in millis
     */
    abstract val pauseTime: Long

    private fun task(): TimerTask {
        return object : TimerTask() {
            override fun run() {
                synchronized(this@ProfileInputAlgorithmBase) {
                    if (timer == null) return

                    // The current input state picks the next phase, so the cycle alternates
                    // detectionTime running and pauseTime paused.
                    if (audioInputManager.state == InputState.PAUSED) {
                        resumeAndSchedulePause()
                    } else {
                        pauseAndScheduleResume()
                    }
                }
            }
        }
    }

    private fun pauseAndScheduleResume() {
        audioInputManager.pause()
        // A new Timer is created per phase, and the previous one's thread stays alive until it is
        // collected.
        timer = Timer()
        timer!!.schedule(task(), pauseTime)
    }

    private fun resumeAndSchedulePause() {
        audioInputManager.resume()
        timer = Timer()
        timer!!.schedule(task(), detectionTime)
    }

}
