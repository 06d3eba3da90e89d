/*
 * Supplies the shared base with only its timing values: detection time -1 and pause time 0.
 */
package com.syretor.amy.media.impl

import com.syretor.audiomanagement.AudioInputManager

class HighProfileInputAlgorithm(audioInputManager: AudioInputManager) : ProfileInputAlgorithmBase(audioInputManager) {
    override val detectionTime: Long
        get() = -1
    override val pauseTime: Long
        get() = 0
}
