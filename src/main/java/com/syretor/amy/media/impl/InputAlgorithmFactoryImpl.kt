/*
 * Returns the algorithm instance that the common component holds for the HIGH, MEDIUM or LOW
 * profile.
 */
package com.syretor.amy.media.impl

import com.syretor.amy.DetectionProfile
import com.syretor.amy.inject.AmyComponentCommon
import com.syretor.amy.media.InputAlgorithm
import com.syretor.amy.media.InputAlgorithmFactory

open class InputAlgorithmFactoryImpl(private val amyComponentCommon: AmyComponentCommon) : InputAlgorithmFactory {
    override fun algorithm(profile: DetectionProfile): InputAlgorithm {
        // Any other profile, MOVEMENT included, throws IllegalArgumentException here, so MOVEMENT
        // works only through the Android subclass, which handles it before calling this.
        return when (profile) {
            DetectionProfile.HIGH -> amyComponentCommon.highProfileAlgorithm
            DetectionProfile.MEDIUM -> amyComponentCommon.mediumProfileAlgorithm
            DetectionProfile.LOW -> amyComponentCommon.lowProfileAlgorithm
            else -> throw IllegalArgumentException("Not supported")
        }
    }
}
