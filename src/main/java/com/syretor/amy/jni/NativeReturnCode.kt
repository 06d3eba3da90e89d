/*
 * Maps integer status codes from native calls to named outcomes with readable messages; fromCode
 * does the lookup.
 */
package com.syretor.amy.jni

enum class NativeReturnCode(val code: Int, val error: String) {

    SUCCESS(
        1,
        "Success"
    ),
    UNKNOWN_ERROR(
        -1,
        "Unknown native error"
    ),
    EXCEPTION_THROWN(
        -2,
        "Exception thrown in native code"
    ),
    JNI_CONVERSION_ERROR(
        -3,
        "JNI conversion error"
    ),
    INVALID_LICENSE(
        -4,
        "Invalid license"
    ),
    SIGNAL_TYPE_NOT_FOUND(
        -5,
        "Signal type not found"
    ),
    INVALID_SIGNAL_TYPE(
        -6,
        "Invalid signal type"
    ),
    INVALID_CONFIGURATION(
        -7,
        "Invalid configuration"
    ),
    UNABLE_DECRYPT_CONFIG(
        -8,
        "Unable to decrypt configuration"
    );

    companion object {
        fun fromCode(code: Int): NativeReturnCode {
            // Any zero or positive code counts as success, so 0 or 7 decode to SUCCESS, not only
            // 1.
            if (code >= 0) {
                return SUCCESS
            }

            for (value in values()) {
                if (value.code == code) {
                    return value
                }
            }

            // A negative code with no matching entry, such as -9, falls back to UNKNOWN_ERROR
            // instead of throwing.
            return UNKNOWN_ERROR
        }
    }

}
