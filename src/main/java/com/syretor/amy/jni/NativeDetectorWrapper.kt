/*
 * Declares the detector operations callers rely on, so either the native binding or the
 * fixed-answer fake can back them.
 */
package com.syretor.amy.jni

interface NativeDetectorWrapper {

    fun verifyLicense(license: String, password: String): Boolean
    fun loadDetector(sampleRate: Int, config: String): InitResult
    fun unloadAllDetectors(): Int
    fun clearAllInternalState(): Int
    fun preferredChunkSize(): Int
    fun pushSamples(samples: ShortArray): IntArray

}
