/*
 * Stands in for the native detector with fixed answers: the license passes, each status call
 * returns 1, the chunk size is 2048 and pushed samples yield a single zero.
 */
package com.syretor.amy.jni.impl

import com.syretor.amy.jni.InitResult
import com.syretor.amy.jni.NativeDetectorWrapper

class FakeDetectorWrapper : NativeDetectorWrapper {

    override fun verifyLicense(license: String, password: String): Boolean {
        return true
    }

    override fun loadDetector(sampleRate: Int, config: String): InitResult {
        return InitResult(1)
    }

    override fun unloadAllDetectors(): Int {
        return 1
    }

    override fun clearAllInternalState(): Int {
        return 1
    }

    override fun preferredChunkSize(): Int {
        return 2048
    }

    override fun pushSamples(samples: ShortArray): IntArray {
        return intArrayOf(0)
    }

}
