/*
 * Plays an audio file through Android's MediaPlayer. setSoundData must come first: it swaps in a
 * fresh player bound to the file's descriptor. start then prepares synchronously, sets looping and
 * volume, and plays. stop, dispose and the error callback all release the player and null the
 * field, so each playback needs a new setSoundData call.
 */
package com.syretor.audiomanagement.output

import android.media.MediaPlayer

import com.syretor.audiomanagement.AudioSystemImpl
import com.syretor.audiomanagement.Disposable
import com.syretor.audiomanagement.output.impl.AudioOutputBase
import com.syretor.logging.Logger

import java.io.File
import java.io.FileInputStream

import javax.inject.Inject

class MediaPlayerAudioOutput @Inject constructor(private val logger: Logger) : AudioOutputBase(), Disposable,
        MediaPlayer.OnErrorListener {

    private var mediaPlayer: MediaPlayer? = null

    /**
     * False whenever no player exists, including after stop, dispose or an error.
     */
    override val isPlaying : Boolean get() {
        if (null != mediaPlayer) {
            if (mediaPlayer!!.isPlaying) {
                return true
            }
        }
        return false
    }

    @Throws(Exception::class, Throwable::class)
    fun setSoundData(audioFile: File?) {
        if (audioFile == null) {
            throw java.lang.IllegalArgumentException("Data content cannot be a null value.")
        }

        // Stopping and releasing the old player first means only one native player is held at a
        // time.
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.stop()
            }
            mediaPlayer!!.release()
        }
        mediaPlayer = MediaPlayer()
        mediaPlayer!!.setAudioStreamType(AudioSystemImpl.STREAM_TYPE)
        val stream = FileInputStream(audioFile)
        // The stream is closed even when setDataSource throws, so the descriptor is not leaked.
        try {
            mediaPlayer!!.setDataSource(stream.getFD())
        } finally {
            stream.close()
        }

    }

    private var leftVolume = 0.5f
    private var rightVolume = 0.5f

    override fun start(loop: Boolean) {
        mediaPlayer!!.setOnErrorListener(this)
        try {
            mediaPlayer!!.prepare()
            mediaPlayer!!.isLooping = loop/* 继续播放后续 */
            mediaPlayer!!.setVolume(leftVolume, rightVolume)
            mediaPlayer!!.setOnCompletionListener { onPlaybackStateChangeListener?.let {
                it.playbackStateChange(
                    PlaybackState.COMPLETED
                )}}
            mediaPlayer!!.start()
            onPlaybackStateChangeListener?.playbackStateChange(PlaybackState.PLAYING)
        } catch (exception: Exception) {
            onErrorListener?.onError(exception)
        }

    }

    @Synchronized
    override fun stop() {
        // STOPPED is reported only if sound was actually playing, but the player is disposed
        // either way.
        if (this.isPlaying) {
            mediaPlayer?.stop()
            onPlaybackStateChangeListener?.playbackStateChange(PlaybackState.STOPPED)
        }
        this.dispose()
    }

    override fun dispose() {
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Tears down the failing player, then reports FAILED before the generic error; returning false
     * tells MediaPlayer the error was not handled.
     */
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        mediaPlayer!!.stop()
        mediaPlayer!!.release()
        mediaPlayer = null
        logger.debug("[onError] what = $what extra = $extra------------------------")
        onPlaybackStateChangeListener?.playbackStateChange(PlaybackState.FAILED)
        onErrorListener?.onError(Exception("Error getting sound data."))
        return false
    }
}
