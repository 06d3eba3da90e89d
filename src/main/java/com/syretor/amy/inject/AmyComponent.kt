package com.syretor.amy.inject

import com.syretor.amy.jni.NativeDetectorWrapper
import com.syretor.amy.jni.impl.NativeDetectorWrapperImpl

/**
 * Class used to get the implementations of all the classes used internally by the package.
 */
class AmyComponent : AmyComponentAndroid() {
	/**
	 * Native detector wrapper is shared per component, created lazily on first access.
	 */
	override val nativeDetectorWrapper: NativeDetectorWrapper
		get() = getSingleton(NativeDetectorWrapper::class.java) { NativeDetectorWrapperImpl() }
}
