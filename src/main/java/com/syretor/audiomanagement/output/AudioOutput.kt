/*
 * Playback sink contract: takes sound bytes, plays on start, halts on stop, and reports state and
 * errors through listeners.
 */
package com.syretor.audiomanagement.output

import com.syretor.audiomanagement.common.OnErrorListener

interface AudioOutput {

    val isPlaying: Boolean
    var soundData: ByteArray?

    var onErrorListener: OnErrorListener?
    var onPlaybackStateChangeListener: PlaybackStateChangeListener?

    fun start(loop: Boolean)

    fun stop()
}
