/*
 * Keeps one Settings object and forwards every settings read to it, while initialize swaps it in
 * and marks the holder initialized. Reading any setting before initialize throws, because the
 * lateinit field is still unset. isSet and initialized report the same flag.
 */
package com.syretor.amy.service

import com.syretor.amy.Settings
import com.syretor.amy.events.LicenseStateChangedEvent
import com.syretor.audiomanagement.input.AudioInput
import com.syretor.eventmanager.EventHandler
import com.syretor.logging.LogLevel

/**
 * Holds the settings
 */
class SettingsHolderImpl : SettingsHolder {

    private lateinit var settings: Settings

    override var initialized: Boolean = false
        private set

    override val serverURL: String
        get() = settings.serverURL

    override val userName: String
        get() = settings.userName

    override val password: String
        get() = settings.password

    override val license: String
        get() = settings.license

    override val licenseEventHandler: EventHandler<LicenseStateChangedEvent>
        get() = settings.licenseEventHandler

    override val audioInput: AudioInput?
        get() = settings.audioInput

    override val logLevel: LogLevel
        get() = settings.logLevel

    override val isSet: Boolean
        get() = initialized

    /**
     * Nothing here checks the new values; a repeated call replaces the stored settings and leaves
     * the flag true.
     */
    override fun initialize(newSettings: Settings) {
        this.initialized = true
        this.settings = newSettings
    }
}
