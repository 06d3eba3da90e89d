/*
 * Holds a native load status and its decoded return code.
 */
package com.syretor.amy.jni

class InitResult(val configId: Int) {
    val nativeReturnCode: NativeReturnCode

    init {
        nativeReturnCode = NativeReturnCode.fromCode(configId)
    }
}
