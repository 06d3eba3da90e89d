/*
 * Reports a state change with the sound's bytes or file and a loop value.
 */
package com.syretor.audiomanagement.output

import java.io.File

interface SoundPlaybackStateChangeListener {
    fun playbackStateChange(soundData:ByteArray?, audioFile:File?, state: PlaybackState, loop: Int)
}
