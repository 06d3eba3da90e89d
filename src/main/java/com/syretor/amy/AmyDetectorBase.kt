/*
 * Guards access to the library: settings must be initialized and the license verified before the
 * detector service or online configs are handed out. Subclasses supply the component holding the
 * setters, verifier, executor and runner used here. For the detector service, a missing settings
 * object or a failed license is thrown to the caller. For online configs, the same failures are
 * delivered through the callback and an AsyncCall is still returned.
 */
package com.syretor.amy

import com.syretor.amy.exceptions.InvalidConfigurationException
import com.syretor.amy.exceptions.LicenseException
import com.syretor.amy.exceptions.SettingsNotDefinedException
import com.syretor.amy.inject.AmyComponentCommon
import com.syretor.amy.service.ConfigData
import com.syretor.amy.service.command.GetOnlineConfigCommand
import com.syretor.comamdexecutor.AsyncCall
import com.syretor.comamdexecutor.Callback
import com.syretor.comamdexecutor.impl.CallbackResultImpl
import java.util.Date

/**
 *
 * Common base of the library entry point: configuration, access to the detector service
 * and retrieval of the online configs.
 *
 * */
abstract class AmyDetectorBase {

    private var configured = false

    protected abstract val amyComponent: AmyComponentCommon

    @Throws(InvalidConfigurationException::class)
    protected fun innerConfigure(settings: Settings) {
        amyComponent.settingsSetter.initialize(settings)
        // If initialize throws, this line and the audio input step are skipped and the log level
        // stays as it was.
        amyComponent.logger.logLevel = settings.logLevel
        // A null audio input means the setter is not called at all.
        settings.audioInput?.let {
            amyComponent.audioInputSetter.setAudioInput(it)
        }
    }

    @Throws(LicenseException::class, SettingsNotDefinedException::class)
    protected fun innerGetDetectorService(): AmyDetectorService {
        checkSettingsAlreadySet()
        // The settings check runs first, so a missing settings object reports
        // SettingsNotDefinedException rather than a license failure.
        amyComponent.licenseVerifier.verifyLicense()
        return amyComponent.amyDetectorService
    }

    protected fun innerGetOnlineConfigs(fromDate: Date, callback: Callback<List<ConfigData>>)
            : AsyncCall {
        // Every exception is caught here, including SettingsNotDefinedException and
        // LicenseException, so this function never throws for these checks.
        try {
            checkSettingsAlreadySet()
            amyComponent.licenseVerifier.verifyLicense()
        }
        catch (ex: Exception) {
            // Report the failure through the callback on the main thread
            val call = AsyncCall()
            amyComponent.mainThreadRunner.execute {
                callback.callback(CallbackResultImpl(ex, call))
            }
            // The returned call is the same object wrapped in the failure result, so the caller
            // can match the result to the call.
            return call
        }
        // The command is configured with fromDate before it is handed to the executor, which
        // returns the AsyncCall.
        val command = GetOnlineConfigCommand(amyComponent.amyOnlineService,
            amyComponent.licenseVerifier)
        command.configure(fromDate)
        return amyComponent.commandExecutor.executeAsync(command, callback)
    }

    @Throws(SettingsNotDefinedException::class)
    protected fun checkSettingsAlreadySet(): Boolean {
        try {
            // Any exception thrown while reading isSet is swallowed and reported the same way as
            // an unset value. The function therefore either returns true or throws.
            if (amyComponent.settingsSetter.isSet)
                return true
        }
        catch(ex: Exception) {
        }
        throw SettingsNotDefinedException()
    }

}
