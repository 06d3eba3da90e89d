/*
 * Declares the playback contract for three kinds of source, a file, a byte array or a list of byte
 * arrays, each with overloads adding a priority and looping. Matching stopPlayback and isPlaying
 * overloads take the same kind of source, and subscribers can listen for playback state changes
 * and for input-stopped events.
 */
package com.syretor.audiomanagement

import com.syretor.audiomanagement.input.events.AudioInputStoppedEvent
import com.syretor.audiomanagement.output.events.PlaybackStateChangedEvent
import com.syretor.eventmanager.EventHandler
import java.io.File

interface AudioOutputManager : Disposable {
    fun startPlayback(soundFile: File)

    fun startPlayback(soundFile: File, loop: Boolean)

    fun startPlayback(soundFile: File, priority: Int)

    fun startPlayback(soundFile: File, priority: Int, loop: Boolean)

    /**
     * Looping is chosen either by a Boolean loop flag or by an Int loopCount; these overloads
     * differ only in that parameter's type, so callers must pass the intended type.
     */
    fun startPlayback(soundFile: File, priority: Int, loopCount: Int)

    fun stopPlayback()

    fun stopPlayback(audioFile: File)

    fun startPlayback(soundData: ByteArray)

    fun startPlayback(soundData: ByteArray, loop: Boolean)

    fun startPlayback(soundData: ByteArray, priority: Int)

    fun startPlayback(soundData: ByteArray, priority: Int, loop: Boolean)

    fun startPlayback(soundData: ByteArray, priority: Int, loopCount: Int)

    fun stopPlayback(soundData: ByteArray)

    fun startPlayback(playList: List<ByteArray>)

    fun startPlayback(playList: List<ByteArray>, loop: Boolean)

    fun startPlayback(playList: List<ByteArray>, priority: Int)

    fun startPlayback(playList: List<ByteArray>, priority: Int, loop: Boolean)

    fun startPlayback(playList: List<ByteArray>, priority: Int, loopCount: Int)

    fun stopPlayback(startPlaybackList: List<ByteArray>)

    fun addPlaybackStateChangedEventHandler(handler: EventHandler<PlaybackStateChangedEvent>)

    fun removePlaybackStateChangedEventHandler(handler: EventHandler<PlaybackStateChangedEvent>)

    fun addAudioInputStoppedEventHandler(handler: EventHandler<AudioInputStoppedEvent>)

    fun removeAudioInputStoppedEventHandler(handler: EventHandler<AudioInputStoppedEvent>)

    val isPlaying: Boolean

    fun isPlaying(soundData: ByteArray): Boolean

    fun isPlaying(audioFile: File): Boolean

    fun isPlaying(startPlaybackList: List<ByteArray>): Boolean
}
