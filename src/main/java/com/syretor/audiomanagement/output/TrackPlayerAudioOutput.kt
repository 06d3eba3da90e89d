/*
 * Plays 16-bit mono WAV bytes from soundData through a static-mode AudioTrack. start reads the
 * sample rate from the header, sizes the track for the whole clip, writes it in one call and sets
 * a marker on the last frame, so onMarkerReached signals the end. innerStop is the shared teardown
 * for stop, dispose and completion.
 */
package com.syretor.audiomanagement.output

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build

import com.syretor.audiomanagement.Disposable
import com.syretor.audiomanagement.output.exceptions.PlayingSoundException
import com.syretor.audiomanagement.output.impl.AudioOutputBase
import com.syretor.logging.Logger

import java.nio.ByteBuffer
import java.util.Arrays

import javax.inject.Inject

class TrackPlayerAudioOutput @Inject constructor(
    private val logger: Logger
) : AudioOutputBase(), Disposable, AudioTrack.OnPlaybackPositionUpdateListener {

    /**
     * Set true once play begins and cleared by innerStop.
     */
    override var isPlaying = false
        private set

    internal var player: AudioTrack? = null

    override fun start(loop: Boolean) {
        if (player != null) {
            player!!.release()
        }
        val data = soundData
        val sampleRate = getSampleRate(data)
        //TODO: ensure that this is correct!!!!
        // the first 44 bytes are the WAV header
        val audioLength = (data!!.size - 44) / Short.SIZE_BYTES // samples are shorts
        // For example, a 44-byte header plus 88,200 data bytes gives 44,100 samples, which is one
        // second at 44,100 Hz; an odd data size drops the last byte.
        try {
            player = getAudioTrack(sampleRate, audioLength)
        } catch (e: IllegalArgumentException) {
            // The first 44 bytes are logged so an unusable header can be inspected; nothing is
            // written or played after this.
            logger.error("Bad audio header '${Arrays.toString(Arrays.copyOf(data, 44))}' ", e)
            if (onErrorListener != null) {
                onErrorListener!!.onError(PlayingSoundException(e))
            }
            return
        }
        val idx = player!!.write(data, 44, audioLength * Short.SIZE_BYTES)
        // write returns a negative error code on failure; stop then reports STOPPED before the
        // error goes out.
        if (idx < 0) {
            stop()
            onErrorListener?.onError(PlayingSoundException(Exception("Error initializing player")))
        } else if (player!!.state == AudioTrack.STATE_INITIALIZED) {
            // With one 16-bit channel a frame is one sample, so the marker lands on the final
            // frame.
            player!!.setNotificationMarkerPosition(audioLength)
            player!!.setPlaybackPositionUpdateListener(this)
            player!!.play()
            isPlaying = true
            onPlaybackStateChangeListener?.playbackStateChange(PlaybackState.PLAYING)
        }
    }

    /**
     * The buffer holds the whole clip plus sampleRate / 10 bytes: at 44,100 Hz that is 88,200 +
     * 4,410 = 92,610 bytes.
     */
    protected fun getAudioTrack(sampleRate: Int, audioLength: Int): AudioTrack = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        AudioTrack.Builder()
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setBufferSizeInBytes(audioLength * Short.SIZE_BYTES + sampleRate / 10)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
    } else {
        AudioTrack(
            AudioManager.STREAM_MUSIC, sampleRate,
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, audioLength * Short.SIZE_BYTES + sampleRate / 10,
            AudioTrack.MODE_STATIC
        )
    }

    /**
     * Reverses bytes 24 to 27 because ByteBuffer reads big-endian, so 44 AC 00 00 becomes 00 00 AC
     * 44, which is 44,100; the data must be at least 28 bytes long.
     */
    protected fun getSampleRate(soundData: ByteArray?): Int {
        //bytes 24-27 are sample rate
        val slice = ByteArray(4)
        for (i in 0..3) {
            slice[i] = soundData!![27 - i] //little endian
        }
        val buff = ByteBuffer.wrap(slice)
        return buff.getInt()
    }

    override fun stop() {
        // Captured before innerStop nulls player, so STOPPED is reported only when a track
        // existed.
        val playbackStarted = player != null
        innerStop()
        if (playbackStarted && onPlaybackStateChangeListener != null) {
            onPlaybackStateChangeListener!!.playbackStateChange(PlaybackState.STOPPED)
        }
    }

    protected fun innerStop() {
        try {
            if (player != null) {
                // A track that never initialized throws on stop, and is released all the same.
                try {
                    player!!.stop()
                } finally {
                    player!!.release()
                    player = null
                    isPlaying = false
                }
            }
        } catch (e: IllegalStateException) {
            logger.info(e.localizedMessage)
        }
    }

    override fun dispose() {
        innerStop()
    }

    override fun onMarkerReached(track: AudioTrack) {
        onPlaybackCompleted()
    }

    override fun onPeriodicNotification(track: AudioTrack) {}

    protected fun onPlaybackCompleted() {
        // Teardown runs first, so the listener already sees isPlaying as false.
        innerStop()
        onPlaybackStateChangeListener?.playbackStateChange(PlaybackState.COMPLETED)
    }
}
