/*
 * Supplies the Android implementations of the component's services, each built inside a factory
 * lambda handed to getSingleton under a class key. Dependencies are read through the other
 * properties, so building audioSystem also reaches logger, the context provider and
 * mainThreadRunner. One AndroidContextProvider object serves as the ContextProvider given to
 * services and as the ContextSetter exposed to callers.
 */
package com.syretor.amy.inject

import com.syretor.amy.common.AndroidMainThreadRunner
import com.syretor.amy.logging.AndroidLogger
import com.syretor.amy.media.InputAlgorithm
import com.syretor.amy.media.InputAlgorithmFactory
import com.syretor.amy.media.impl.InputAlgorithmAndroidFactoryImpl
import com.syretor.amy.media.impl.MovementProfileInputAlgorithm
import com.syretor.audiomanagement.AudioSystemImpl
import com.syretor.audiomanagement.common.AudioSystem
import com.syretor.audiomanagement.context.ContextProvider
import com.syretor.audiomanagement.context.ContextSetter
import com.syretor.audiomanagement.context.impl.AndroidContextProvider
import com.syretor.audiomanagement.input.AudioInput
import com.syretor.audiomanagement.input.AudioInputSources
import com.syretor.audiomanagement.input.FileAudioInput
import com.syretor.audiomanagement.input.MicAudioInput
import com.syretor.audiomanagement.input.impl.AudioInputSourcesImpl
import com.syretor.audiomanagement.input.impl.FileAudioInputBase
import com.syretor.audiomanagement.security.PermissionValidator
import com.syretor.audiomanagement.security.impl.PermissionValidatorImpl
import com.syretor.eventmanager.MainThreadRunner
import com.syretor.logging.Logger
import com.syretor.logging.impl.LoggerImpl
import java.util.concurrent.Callable

abstract class AmyComponentAndroid : AmyComponentCommon() {
	/**
	 * Created on first use by either getContextProvider or contextSetter, whichever runs first,
	 * and both then return this same object.
	 */
	private var contextProviderValue: AndroidContextProvider? = null

	/**
	 * Returns the shared provider, so a context set through contextSetter is seen by audioSystem,
	 * micAudioInput, permissionValidator and movementProfileAlgorithm.
	 */
	private fun getContextProvider(): ContextProvider{
		if(contextProviderValue == null){
			contextProviderValue = AndroidContextProvider()
		}
		return contextProviderValue!!
	}

	override val logger: Logger
		get() = getSingleton(Logger::class.java){LoggerImpl(AndroidLogger(), dataCollector)}

	override val audioSystem: AudioSystem
		get() = getSingleton(AudioSystem::class.java){AudioSystemImpl(logger, getContextProvider(),
			mainThreadRunner)}

	override val audioInputSources: AudioInputSources
		get() = getSingleton(AudioInputSources::class.java) {
			// The Callables defer reading micAudioInput and fileAudioInput until
			// AudioInputSourcesImpl calls them, instead of building both inputs together with the
			// sources.
			AudioInputSourcesImpl(Callable<AudioInput>{ micAudioInput }, Callable<FileAudioInputBase> { fileAudioInput }, logger)
		}

	private val micAudioInput: MicAudioInput
		get() = getSingleton(MicAudioInput::class.java) {MicAudioInput(logger, permissionValidator, getContextProvider())}

	private val fileAudioInput: FileAudioInput
				get() = getSingleton(FileAudioInput::class.java) {FileAudioInput(logger)}

	val permissionValidator: PermissionValidator
				get() = getSingleton(PermissionValidator::class.java) {PermissionValidatorImpl(getContextProvider(), mainThreadRunner, logger)}

	override val mainThreadRunner: MainThreadRunner
		get() = getSingleton(MainThreadRunner::class.java) { AndroidMainThreadRunner() }

	override val inputAlgorithmFactory: InputAlgorithmFactory get() {
		// The factory receives this component itself rather than individual services.
		return getSingleton(InputAlgorithmFactory::class.java) { InputAlgorithmAndroidFactoryImpl(this) }
	}

	val movementProfileAlgorithm: InputAlgorithm get() {
		// Keyed by the concrete MovementProfileInputAlgorithm class, not the InputAlgorithm
		// interface.
		return getSingleton(MovementProfileInputAlgorithm::class.java) { MovementProfileInputAlgorithm(audioInputManager, getContextProvider()) }
	}

	/**
	 * Returns the same object getContextProvider hands to services, so a context set here reaches
	 * every service built with it.
	 */
	val contextSetter: ContextSetter get() {
		if(contextProviderValue == null){
			contextProviderValue = AndroidContextProvider()
		}
		return contextProviderValue!!
	}
}
