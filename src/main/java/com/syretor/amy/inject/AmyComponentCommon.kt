/*
 * Builds and wires the detector SDK's object graph on demand: each shared service is created on
 * first access through getSingleton and cached under a class key. Each constructor pulls its own
 * dependencies through the other getters, so reading amyDetectorService builds the signal
 * detector, command executor, command factory and license verifier chain beneath it. A concrete
 * subclass supplies the platform pieces: the main thread runner, audio sources, audio system,
 * logger and native wrapper. The two command properties at the end build a new object on every
 * read instead of caching one.
 */
package com.syretor.amy.inject

import com.syretor.amy.AmyDetectorService
import com.syretor.amy.detector.SignalDetector
import com.syretor.amy.detector.commands.StartDetectionCommand
import com.syretor.amy.detector.impl.SignalDetectorImpl
import com.syretor.amy.exceptions.AmyException
import com.syretor.amy.exceptions.InternalSDKException
import com.syretor.amy.jni.NativeDetectorWrapper
import com.syretor.amy.media.InputAlgorithm
import com.syretor.amy.media.InputAlgorithmFactory
import com.syretor.amy.media.InputStrategy
import com.syretor.amy.media.impl.HighProfileInputAlgorithm
import com.syretor.amy.media.impl.InputAlgorithmFactoryImpl
import com.syretor.amy.media.impl.InputStrategyImpl
import com.syretor.amy.media.impl.LowProfileInputAlgorithm
import com.syretor.amy.media.impl.MediumProfileInputAlgorithm
import com.syretor.amy.online.AmyOnlineService
import com.syretor.amy.online.impl.AmyOnlineApiHolder
import com.syretor.amy.online.impl.AmyOnlineServiceImpl
import com.syretor.amy.security.LicenseVerifier
import com.syretor.amy.security.commands.ValidateLicenseCommand
import com.syretor.amy.service.AmyDetectorServiceImpl
import com.syretor.amy.service.SettingsHolder
import com.syretor.amy.service.SettingsHolderImpl
import com.syretor.amy.service.SettingsSetter
import com.syretor.amy.service.SettingsSetterImpl
import com.syretor.audiomanagement.AudioInputManager
import com.syretor.audiomanagement.AudioSettings
import com.syretor.audiomanagement.common.AudioSystem
import com.syretor.audiomanagement.impl.AudioInputManagerImpl
import com.syretor.audiomanagement.input.AudioInput
import com.syretor.audiomanagement.input.AudioInputProvider
import com.syretor.audiomanagement.input.AudioInputSetter
import com.syretor.audiomanagement.input.AudioInputSources
import com.syretor.audiomanagement.input.impl.AudioInputProviderImpl
import com.syretor.audiomanagement.output.AudioOutput
import com.syretor.comamdexecutor.CommandExecutor
import com.syretor.comamdexecutor.CommandFactory
import com.syretor.comamdexecutor.ExceptionInterceptor
import com.syretor.comamdexecutor.impl.CommandExecutorImpl
import com.syretor.eventmanager.ErrorLogger
import com.syretor.eventmanager.EventManager
import com.syretor.eventmanager.MainThreadRunner
import com.syretor.eventmanager.impl.EventManagerImpl
import com.syretor.logging.DataCollector
import com.syretor.logging.Logger
import com.syretor.logging.impl.DataCollectorImpl

import java.util.HashMap

abstract class AmyComponentCommon {
    /**
     * Cache keyed by the class passed to getSingleton, mostly the interface rather than the
     * implementation, so two getters using the same key would share one instance.
     */
    private val singletons = HashMap<Class<*>, Any>()
    /**
     * Returns the cached instance for clazz, or runs constructor and stores its result. The entry
     * is written only after constructor returns, so getter calls nested inside it can build their
     * own dependencies first. A dependency chain that leads back to the same key would therefore
     * re-enter that constructor instead of finding a cached value, so the graph must stay acyclic.
     */
    fun <T : Any> getSingleton(clazz: Class<T>, constructor: () -> T): T {
        if (singletons[clazz] == null) {
            singletons[clazz] = constructor()
        }
        // The cast is unchecked and holds only while every caller pairs a key with a constructor
        // that yields that type.
        @Suppress("UNCHECKED_CAST")
        return singletons[clazz] as T
    }

    /**
     * Built on the same SettingsHolder that the signal detector, license verifier and online API
     * read, so values set here are seen by all of them.
     */
    val settingsSetter: SettingsSetter
        get() = getSingleton( SettingsSetter::class.java, { SettingsSetterImpl(settingsHolder, eventManager)})

    val eventManager: EventManager
        get() = getSingleton(EventManager::class.java, {
            // Event delivery runs on the main thread runner supplied by the subclass.
            EventManagerImpl(
                mainThreadRunner,
                object : ErrorLogger {
                    override fun logError(errorMessage: String, exception: Exception) {
                        // Errors are not logged.
                    }
                })
        })

    /**
     * Supplied by the subclass; both the event manager and the command executor are constructed
     * around it.
     */
    abstract val mainThreadRunner: MainThreadRunner

    abstract val audioInputSources: AudioInputSources

    abstract val audioSystem: AudioSystem

    private val settingsHolder: SettingsHolder
        get() = getSingleton( SettingsHolder::class.java, { SettingsHolderImpl() })

    abstract val logger: Logger

    abstract val nativeDetectorWrapper: NativeDetectorWrapper

    internal val amyDetectorService: AmyDetectorService
        get() = getSingleton( AmyDetectorService::class.java, { AmyDetectorServiceImpl(signalDetector, commandExecutor, commandFactory, licenseVerifier) })

    private val signalDetector: SignalDetector
        get() = getSingleton( SignalDetector::class.java, { SignalDetectorImpl(eventManager, settingsHolder, inputStrategy, nativeDetectorWrapper, logger)})

    private val inputStrategy: InputStrategy
        get() = getSingleton( InputStrategy::class.java, { InputStrategyImpl(inputAlgorithmFactory, audioInputManager)})

    protected val dataCollector: DataCollector
        get() = getSingleton( DataCollector::class.java, { DataCollectorImpl()})

    val audioInputManager: AudioInputManager
        get() = getSingleton( AudioInputManager::class.java, { AudioInputManagerImpl(
            logger,
            eventManager,
            audioInputProvider,
            audioInputSources,
            audioSettings
        )})

    /**
     * Fixed settings: null for both the preferred input and output device, and automatic system
     * volume adjustment switched on.
     */
    private val audioSettings: AudioSettings
        get() = getSingleton( AudioSettings::class.java, { object : AudioSettings {
            override fun getAudioInput(): AudioInput? {
                return null
            }

            override fun getAutoAdjustSystemVolume(): Boolean {
                return true
            }

            override fun getAudioOutput(): AudioOutput? {
                return null
            }
        }})


    /**
     * Backing field shared by audioInputProvider and audioInputSetter so both return the same
     * provider object. It lives outside the singleton map because one object is exposed under two
     * interface types.
     */
    private var audioInputProviderImpl: AudioInputProviderImpl? = null

    val audioInputProvider: AudioInputProvider
        get() {
            if (audioInputProviderImpl == null) {
                audioInputProviderImpl = AudioInputProviderImpl (eventManager)
            }
            return audioInputProviderImpl!!
        }

    /**
     * Returns the same instance as audioInputProvider; whichever of the two is read first creates
     * it.
     */
    val audioInputSetter: AudioInputSetter get() {
        if (audioInputProviderImpl == null) {
            audioInputProviderImpl = AudioInputProviderImpl (eventManager)
        }
        return audioInputProviderImpl!!
    }
    val commandExecutor: CommandExecutor
        get() = getSingleton( CommandExecutor::class.java, { CommandExecutorImpl(mainThreadRunner, exceptionInterceptor)})

    /**
     * Passes an AmyException through unchanged and wraps any other exception in
     * InternalSDKException, so the executor gets back one of those two types.
     */
    private val exceptionInterceptor: ExceptionInterceptor
        get() = getSingleton( ExceptionInterceptor::class.java, { object : ExceptionInterceptor {
            override fun onException(e: Exception): Exception {
                return if ((e is AmyException)) e else {
                    InternalSDKException(e)
                }
            }
        }})

    /**
     * Receives this component, so each command it creates is built through the component's command
     * properties.
     */
    private val commandFactory: CommandFactory
        get() = getSingleton( CommandFactory::class.java, { CommandFactoryImpl(this) })

    val amyOnlineService: AmyOnlineService
        get() = getSingleton( AmyOnlineService::class.java, { AmyOnlineServiceImpl(AmyOnlineApiHolder(settingsHolder, logger))})

    internal val licenseVerifier: LicenseVerifier
        get() = getSingleton( LicenseVerifier::class.java, { LicenseVerifier(
            settingsHolder,
            commandExecutor,
            eventManager,
            amyOnlineService,
            settingsSetter,
            nativeDetectorWrapper)})

    /**
     * Open, so a subclass can replace the factory; the default receives this component, through
     * which the three profile algorithms below can be reached.
     */
    open val inputAlgorithmFactory: InputAlgorithmFactory
        get() = getSingleton( InputAlgorithmFactory::class.java, { InputAlgorithmFactoryImpl(this) })

    /**
     * Keyed by the concrete class because all three profiles share the InputAlgorithm type; each
     * wraps the shared audioInputManager.
     */
    val highProfileAlgorithm: InputAlgorithm get() {
        return getSingleton( HighProfileInputAlgorithm::class.java, { HighProfileInputAlgorithm(audioInputManager)})
    }

   val mediumProfileAlgorithm: InputAlgorithm get() {
       return getSingleton(MediumProfileInputAlgorithm::class.java, { MediumProfileInputAlgorithm(audioInputManager)})
    }

    val lowProfileAlgorithm: InputAlgorithm get() {
        return getSingleton(LowProfileInputAlgorithm::class.java, { LowProfileInputAlgorithm(audioInputManager)})
    }

    /**
     * Not cached: each read builds a new command around the shared online service.
     */
    internal val validateLicenseCommand: ValidateLicenseCommand
        get() = ValidateLicenseCommand(
            amyOnlineService
        )

    /**
     * Also built fresh on each read, around the shared signal detector.
     */
    internal val startDetectionCommand: StartDetectionCommand
        get() = StartDetectionCommand(
            signalDetector
        )
}
