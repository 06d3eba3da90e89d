/*
 * Chooses the capture routine that serves a given detection profile.
 */
package com.syretor.amy.media

import com.syretor.amy.DetectionProfile

interface InputAlgorithmFactory {
    fun algorithm(profile: DetectionProfile): InputAlgorithm
}
