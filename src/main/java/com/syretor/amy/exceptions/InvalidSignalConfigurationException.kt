/*
 * Signal configuration error holding the tag, the config string and the native return code.
 */
package com.syretor.amy.exceptions

import com.syretor.amy.jni.NativeReturnCode

class InvalidSignalConfigurationException(
	val tag: String,
	val config: String,
	val nativeReturnCode: NativeReturnCode
) : AmyException("Signal configuration is invalid")
