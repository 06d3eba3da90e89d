/*
 * Contract for a capture routine started with a chunk size and sample rate.
 */
package com.syretor.amy.media

import com.syretor.audiomanagement.input.InputState

interface InputAlgorithm {
    val state: InputState
    fun start(chunkSize: Int, sampleRate: Int)
    fun stop()
}
