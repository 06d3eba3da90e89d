package com.syretor.amy.service

import com.syretor.amy.Settings
import com.syretor.amy.exceptions.InvalidConfigurationException

interface SettingsSetter {
    /**
     * True once settings have been accepted at least once.
     */
    val isSet: Boolean

    /**
     * Initializes the service.
     * @param newSettings
     * @throws InvalidConfigurationException when validation fails
     */
    @Throws(InvalidConfigurationException::class)
    fun initialize(newSettings: Settings)
}
