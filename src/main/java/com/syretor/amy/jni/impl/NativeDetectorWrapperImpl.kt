/*
 * Forwards each detector call to the static DetectorNative binding and changes only two results:
 * the license check becomes a Boolean, and the load status is wrapped in an InitResult.
 */
package com.syretor.amy.jni.impl

import com.syretor.amy.jni.InitResult
import com.syretor.amy.jni.NativeDetectorWrapper
import com.syretor.jni.DetectorNative

class NativeDetectorWrapperImpl : NativeDetectorWrapper {

    override fun verifyLicense(license: String, password: String): Boolean {
        // Any non-zero native result, negative ones included, counts as a valid license.
        return DetectorNative.verifyLicense(license, password) != 0
    }

    override fun loadDetector(sampleRate: Int, config: String): InitResult {
        return InitResult(DetectorNative.loadDetector(sampleRate, config))
    }

    override fun unloadAllDetectors(): Int {
        return DetectorNative.unloadAllDetectors()
    }

    override fun clearAllInternalState(): Int {
        return DetectorNative.clearAllInternalState()
    }

    override fun preferredChunkSize(): Int {
        return DetectorNative.preferredChunkSize()
    }

    override fun pushSamples(samples: ShortArray): IntArray {
        return DetectorNative.pushSamples(samples)
    }

}
