/*
 * Extends the common factory with one Android-only case: MOVEMENT gets the Android component's
 * movement algorithm, and every other profile goes to the parent lookup.
 */
package com.syretor.amy.media.impl

import com.syretor.amy.DetectionProfile
import com.syretor.amy.inject.AmyComponentAndroid
import com.syretor.amy.media.InputAlgorithm

class InputAlgorithmAndroidFactoryImpl(private val amyComponentAndroid: AmyComponentAndroid) : InputAlgorithmFactoryImpl(amyComponentAndroid) {

    override fun algorithm(profile: DetectionProfile): InputAlgorithm = when (profile) {
        DetectionProfile.MOVEMENT -> amyComponentAndroid.movementProfileAlgorithm
        else -> super.algorithm(profile)
    }
}
