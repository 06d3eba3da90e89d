/*
 * Joins read access to the settings with the means to set them, plus an initialized flag.
 */
package com.syretor.amy.service

import com.syretor.amy.Settings

interface SettingsHolder : Settings, SettingsSetter {
    val initialized: Boolean
}
