/*
 * Validates incoming settings and acts only when they differ from what the shared holder already
 * has. initialize rejects a blank server URL, user name or password with one exception that lists
 * every blank field. It then moves the license event handler subscription on the event manager and
 * updates the holder. Finally it triggers a SettingsChangedEvent carrying the previous settings
 * and the holder.
 */
package com.syretor.amy.service

import com.syretor.amy.Settings
import com.syretor.amy.events.LicenseStateChangedEvent
import com.syretor.amy.events.SettingsChangedEvent
import com.syretor.amy.exceptions.InvalidConfigurationException
import com.syretor.eventmanager.EventManager

class SettingsSetterImpl(
    private val settingsHolder: SettingsHolder,
    private var eventManager: EventManager
) : SettingsSetter {

    /**
     * The settings last given to the holder, reported as the old ones on the next change; null
     * before the first.
     */
    private var currentSettings: Settings? = null

    override val isSet: Boolean
        get() = settingsHolder.isSet

    @Throws(InvalidConfigurationException::class)
    override fun initialize(newSettings: Settings) {
        val missing: MutableList<String> = mutableListOf()
        if (newSettings.serverURL.trim().isEmpty()) {
            missing.add("Server URL")
        }
        if(newSettings.userName.trim().isEmpty()){
            missing.add("User name")
        }
        if(newSettings.password.trim().isEmpty()){
            missing.add("Password")
        }
        // All three checks run before this throw, so the exception names every blank field; for
        // example, a blank user name and password give a list of two.
        if(missing.size > 0){
            throw InvalidConfigurationException(missing)
        }
        if (settingsChange(newSettings)) {
            // The old handler is unsubscribed only when the holder was initialized, since before
            // that the holder has no settings to read it from. The new handler is then subscribed.
            if (!settingsHolder.initialized || settingsHolder.licenseEventHandler != newSettings.licenseEventHandler) {
                if (settingsHolder.initialized) {
                    eventManager.off(LicenseStateChangedEvent::class.java, settingsHolder.licenseEventHandler)
                }
                eventManager.on(LicenseStateChangedEvent::class.java, newSettings.licenseEventHandler)
            }

            // The holder is updated before the event fires, so handlers reading it see the new
            // values.
            settingsHolder.initialize(newSettings)
            val oldSettings = currentSettings
            currentSettings = newSettings
            eventManager.trigger(
                SettingsChangedEvent(
                    this,
                    oldSettings,
                    settingsHolder
                )
            )
        }

    }

    /**
     * Compares field by field with the holder. A new Settings object with equal values counts as
     * no change, so initialize then does nothing and fires no event.
     */
    private fun settingsChange(newSettings: Settings): Boolean =
        !settingsHolder.initialized ||
        settingsHolder.serverURL != newSettings.serverURL ||
        settingsHolder.userName != newSettings.userName ||
        settingsHolder.password != newSettings.password ||
        settingsHolder.license != newSettings.license ||
        settingsHolder.licenseEventHandler != newSettings.licenseEventHandler ||
        settingsHolder.audioInput != newSettings.audioInput ||
        settingsHolder.logLevel != newSettings.logLevel
}
