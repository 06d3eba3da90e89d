/*
 * Plays sounds given as byte arrays, files or playlists of byte arrays. Each kind can take an
 * optional priority and either a loop count or a loop flag. The stop and isPlaying overloads
 * address the same three kinds of sound, and two setters attach one state listener and one error
 * listener.
 */
package com.syretor.audiomanagement.output

import com.syretor.audiomanagement.common.OnErrorListener

import java.io.File

interface PrioritySoundDispatcher {

    fun isPlaying(): Boolean

    fun isPlaying(playList: List<ByteArray>): Boolean

    fun isPlaying(audioFile: File): Boolean

    fun isPlaying(soundData: ByteArray): Boolean


    fun play(soundData: ByteArray)

    fun play(soundData: ByteArray, priority: Int)

    fun play(soundData: ByteArray, priority: Int, loopCount: Int)

    fun play(soundData: ByteArray, priority: Int, loop: Boolean)


    fun play(soundFile: File)

    fun play(soundFile: File, priority: Int)

    fun play(soundFile: File, priority: Int, loopCount: Int)

    fun play(soundFile: File, priority: Int, loop: Boolean)


    fun play(playList: List<ByteArray>)

    fun play(playList: List<ByteArray>, priority: Int)

    fun play(playList: List<ByteArray>, priority: Int, loopCount: Int)

    fun play(playList: List<ByteArray>, priority: Int, loop: Boolean)


    fun stop(soundData: ByteArray)

    fun stop(audioFile: File)

    fun stop(playList: List<ByteArray>)

    fun stop()

    fun dispose()


    fun setOnSoundPlaybackStateChangeListener(playbackListener: SoundPlaybackStateChangeListener)

    fun setOnErrorListener(listener: OnErrorListener)

    companion object {
        // Companion constant, so callers can name the baseline priority as
        // PrioritySoundDispatcher.DEFAULT_PRIORITY.
        val DEFAULT_PRIORITY: Int = 0
    }


}
