package com.syretor.audiomanagement.output.impl

import com.syretor.audiomanagement.common.OnErrorListener
import com.syretor.audiomanagement.output.AudioOutput
import com.syretor.audiomanagement.output.PlaybackStateChangeListener

/**
 * Keeps the sound to play and the listeners of an audio output.
 */
abstract class AudioOutputBase : AudioOutput {
    /**
     * Plain holders: setting a value starts nothing, and subclasses read the values when they
     * play.
     */
    override var soundData: ByteArray? = null
    override var onErrorListener: OnErrorListener? = null
    override var onPlaybackStateChangeListener: PlaybackStateChangeListener? = null
}
