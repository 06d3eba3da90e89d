/*
 * Callback that receives each audio sample buffer, which may be null.
 */
package com.syretor.audiomanagement.input

interface AudioBufferReadyListener {
    fun audioScanned(audioSample: ByteArray?)
}
