/*
 * Configures the library and hands out the detector service through static companion functions.
 * All of them delegate to one private AmyDetector created with the companion, so every caller
 * works against the same AmyComponent. Settings flow through innerConfigure into the component's
 * setters. getDetectorService stores the Android context in the component, then runs the settings
 * and license checks inherited from the base. The two-argument overload configures first and then
 * takes that same path.
 */
package com.syretor.amy

import android.content.Context
import com.syretor.amy.exceptions.InvalidConfigurationException
import com.syretor.amy.exceptions.LicenseException
import com.syretor.amy.exceptions.SettingsNotDefinedException
import com.syretor.amy.inject.AmyComponent
import com.syretor.amy.service.ConfigData
import com.syretor.comamdexecutor.AsyncCall
import com.syretor.comamdexecutor.Callback
import java.util.Date
import kotlin.jvm.JvmStatic

/**
 *
 * Entry point of the library.
 *
 * Use the static methods of the companion to configure the library and get the detector
 * service. It is backed by a single shared instance.
 *
 * */
class AmyDetector : AmyDetectorBase() {

    /**
     * Only the companion's instance is used by the static functions, so this component is where
     * all configuration, context and permission state is kept.
     */
    override val amyComponent: AmyComponent = AmyComponent()

    companion object {

        private val instance = AmyDetector()

        @JvmStatic
        @Throws(InvalidConfigurationException::class)
        fun configure(settings: Settings) {
            instance.innerConfigure(settings)
        }

        @JvmStatic
        val component get() = instance.amyComponent

        @JvmStatic
        @Throws(LicenseException::class, SettingsNotDefinedException::class)
        fun getDetectorService(context: Context): AmyDetectorService {
            // The context is stored before the settings and license checks, so it stays set even
            // when the next call throws.
            instance.amyComponent.contextSetter.setContext(context)
            return instance.innerGetDetectorService()
        }

        @JvmStatic
        @Throws(
            LicenseException::class,
            InvalidConfigurationException::class,
            SettingsNotDefinedException::class
        )
        fun getDetectorService(context: Context, settings: Settings): AmyDetectorService {
            // If configure throws InvalidConfigurationException, the context is never stored and
            // no license check runs.
            configure(settings)
            return getDetectorService(context)
        }

        @JvmStatic
        fun getOnlineConfigs(fromDate: Date, callback: Callback<List<ConfigData>>)
                : AsyncCall {
            return instance.innerGetOnlineConfigs(fromDate, callback)
        }

        /**
         * Allows to call onRequestPermossionResult() to notify AMY that permission prompt is
         * executede.
         */
        @JvmStatic
        fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
        ) {
            // Results are passed on unchanged to the component's permissionValidator.
            instance.amyComponent.permissionValidator.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
            )
        }

    }

}
