/*
 * Holds a private copy of one sample buffer and hands it to a listener when run, so the work can
 * run on another thread. After delivery it drops the buffer and tells an optional finish listener.
 */
package com.syretor.audiomanagement.input

import java.util.Arrays

class AudioDataContainer : Runnable {

    interface DataContainerFinishListener {
        fun onDataContainerFinish(audioDataContainer: AudioDataContainer)
    }

    private val bufferReadyListener: AudioBufferReadyListener?
    private var samples: ByteArray?
    private var finishListener: DataContainerFinishListener? = null

    constructor(samples: ByteArray, length: Int, listener: AudioBufferReadyListener?) {
        // The copy keeps the caller free to reuse its buffer. Example: a 4096-byte buffer with
        // length 1000 keeps 1000 bytes; a length larger than the buffer pads with zeros.
        this.samples = if (samples.size == length) samples.clone() else Arrays.copyOf(samples, length)
        bufferReadyListener = listener
    }

    constructor(
        samples: ByteArray,
        length: Int,
        listener: AudioBufferReadyListener?,
        finishListener: DataContainerFinishListener?
    ) :
            this(samples, length, listener) {
        this.finishListener = finishListener
    }

    override fun run() {
        if (bufferReadyListener != null && samples != null) {
            bufferReadyListener.audioScanned(samples)
        }
        // Cleared so that a second run delivers nothing and the memory can be freed; the finish
        // listener is still called on every run.
        samples = null
        if (finishListener != null) {
            finishListener!!.onDataContainerFinish(this)
        }
    }
}
