/*
 * Defines the values the library reads at configuration time, together with a staged builder that
 * fixes the call order. The order is serverUrl, then credential, then withLicense, then optionally
 * withAudioInput and withLogLevel, and finally build. One BuilderImpl object implements every
 * stage interface and returns itself, so each step only narrows the type the caller sees. build
 * copies the collected values into a DefaultSettings whose properties are all read-only.
 */
package com.syretor.amy

import com.syretor.amy.events.LicenseStateChangedEvent
import com.syretor.audiomanagement.input.AudioInput
import com.syretor.eventmanager.EventHandler
import com.syretor.logging.LogLevel
import kotlin.jvm.JvmStatic

interface Settings {
    val logLevel: LogLevel
    val audioInput: AudioInput?
    val userName: String
    val password: String
    val license: String
    val licenseEventHandler: EventHandler<LicenseStateChangedEvent>
    val serverURL: String

    private class BuilderImpl(private var serverURL: String) : CredentialSettingBuilder,
        LicenseSettingBuilder, AudioInputSettingBuilder, LogLevelSettingBuilder, SettingsBuilder {
        /**
         * The empty defaults are replaced on the typed chain, because credential must be called
         * before any later stage is reachable.
         */
        private var userName = ""
        private var password = ""
        private var license = ""
        /**
         * The handler stays null until withLicense runs. build asserts it non-null with !!, which
         * holds on the typed chain because withLicense precedes every stage that can build.
         */
        private var licenseEventHandler: EventHandler<LicenseStateChangedEvent>? = null
        private var audioInput: AudioInput? = null
        /**
         * INFO is used when withLogLevel is skipped.
         */
        private var logLevel: LogLevel = LogLevel.INFO

        override fun credential(userName: String, password: String): LicenseSettingBuilder {
            this.userName = userName
            this.password = password
            return this
        }

        override fun withLicense(license: String,
                                        licenseStateChangedEventHandler: EventHandler<LicenseStateChangedEvent>):
                AudioInputSettingBuilder {
            this.license = license
            this.licenseEventHandler = licenseStateChangedEventHandler
            return this
        }

        /**
         * Skipping this step leaves audioInput null, which innerConfigure in AmyDetectorBase
         * treats as nothing to set.
         */
        override fun withAudioInput(audioInput: AudioInput): LogLevelSettingBuilder {
            this.audioInput = audioInput
            return this
        }

        override fun withLogLevel(logLevel: LogLevel): SettingsBuilder {
            this.logLevel = logLevel
            return this
        }

        /**
         * Each call creates a new DefaultSettings from the current values, so calling build twice
         * gives two separate objects with equal contents.
         */
        override fun build(): Settings {
            return DefaultSettings(serverURL, userName, password, license,
                                   licenseEventHandler!!, audioInput, logLevel)
        }
    }

    private class DefaultSettings(override val serverURL: String,
                                  override val userName: String,
                                  override val password: String,
                                  override val license: String,
                                  override val licenseEventHandler: EventHandler<LicenseStateChangedEvent>,
                                  override val audioInput: AudioInput?,
                                  override val logLevel: LogLevel) : Settings

    class Builder {
        companion object {


            /**
             *
             * Entry point used to build a settings object.
             *
             * */
            @JvmStatic
            fun serverUrl(serverUrl: String): CredentialSettingBuilder {
                // Each call creates a new BuilderImpl, so separate chains share no state.
                return BuilderImpl(serverUrl)
            }
        }
    }

    interface CredentialSettingBuilder {
        fun credential(userName: String, password: String): LicenseSettingBuilder
    }

    interface LicenseSettingBuilder {
        fun withLicense(license: String,
                        licenseStateChangedEventHandler: EventHandler<LicenseStateChangedEvent>):
                AudioInputSettingBuilder
    }

    /**
     * Because this interface inherits from the log-level and build stages,
     * serverUrl(u).credential(n, p).withLicense(l, h).build() is valid and yields a null audio
     * input and the INFO log level.
     */
    interface AudioInputSettingBuilder : LogLevelSettingBuilder {
        fun withAudioInput(audioInput: AudioInput): LogLevelSettingBuilder
    }

    interface LogLevelSettingBuilder : SettingsBuilder {
        fun withLogLevel(logLevel: LogLevel): SettingsBuilder
    }

    interface SettingsBuilder {
        fun build(): Settings
    }
}
