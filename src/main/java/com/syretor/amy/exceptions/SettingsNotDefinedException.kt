/*
 * Error with a fixed message for when the SDK settings are not defined.
 */
package com.syretor.amy.exceptions

class SettingsNotDefinedException
	: AmyException("The AMY SDK settings has no been not defined")
