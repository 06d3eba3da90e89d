package com.syretor.amy.events

import com.syretor.amy.Settings
import com.syretor.eventmanager.EventBase

/**
 * Raised when the SDK settings have changed
 *
 * @param sender The Object that raised the event
 * @param oldSettings The old settings
 * @param settingsHolder The new settings
 */
class SettingsChangedEvent(
	sender: Any,
	val oldSettings: Settings?,
	val settingsHolder: Settings) : EventBase(sender)
