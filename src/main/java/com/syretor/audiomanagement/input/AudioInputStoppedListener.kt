package com.syretor.audiomanagement.input

import com.syretor.audiomanagement.input.events.AudioInputStoppedCause

/**
 * Listener interface for when the reading the audio input has stopped.
 */
public interface AudioInputStoppedListener {

    /**
     * Called when the scanning was stopped.
     *
     * @param cause the cause of the stop
     */
    public fun audioScanStopped(cause: AudioInputStoppedCause)
}
