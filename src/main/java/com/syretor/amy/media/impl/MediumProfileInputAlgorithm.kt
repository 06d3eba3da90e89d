/*
 * Supplies the shared base with a 2000 ms detection time and a 1000 ms pause time.
 */
package com.syretor.amy.media.impl

import com.syretor.audiomanagement.AudioInputManager

class MediumProfileInputAlgorithm(audioInputManager: AudioInputManager) : ProfileInputAlgorithmBase(audioInputManager) {
    override val detectionTime: Long
        get() = 2000 //ms
    override val pauseTime: Long
        get() = 1000 //ms
}
