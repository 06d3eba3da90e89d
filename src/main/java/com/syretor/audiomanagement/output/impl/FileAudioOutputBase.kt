package com.syretor.audiomanagement.output.impl

import com.syretor.audiomanagement.output.PlaybackState
import com.syretor.audiomanagement.output.exceptions.PlayingSoundException
import com.syretor.logging.Logger
import java.io.File

/**
 * Audio output that "plays" a sound by writing its data to the file at path.
 */
abstract class FileAudioOutputBase(protected val logger: Logger) : AudioOutputBase() {

    var path: String = ""

    override var isPlaying = false
        protected set

    /**
     * Writes the sound data to the file, reporting PLAYING, then COMPLETED or FAILED.
     */
    protected fun doPlay() {
        // The write runs on the calling thread, so PLAYING and then COMPLETED or FAILED both
        // arrive before doPlay returns.
        isPlaying = true
        onPlaybackStateChangeListener?.playbackStateChange(PlaybackState.PLAYING)
        try {
            // soundData must be set before playing; a null value throws here and is reported as
            // FAILED, like any write error.
            File(path).writeBytes(soundData!!)
        } catch (e: Exception) {
            logger.error("Error writing sound to $path", e)
            isPlaying = false
            onPlaybackStateChangeListener?.playbackStateChange(PlaybackState.FAILED)
            onErrorListener?.onError(PlayingSoundException(e))
            return
        }
        isPlaying = false
        onPlaybackStateChangeListener?.playbackStateChange(PlaybackState.COMPLETED)
    }

    override fun stop() {
        // STOPPED is reported only while a write is in progress; at any other time stop does
        // nothing.
        if (isPlaying) {
            isPlaying = false
            onPlaybackStateChangeListener?.playbackStateChange(PlaybackState.STOPPED)
        }
    }
}
