package com.syretor.amy.exceptions

/**
 * Thrown when settings are not valid
 * @param settings The setting invalid
 */
class InvalidConfigurationException(val settings: List<String>)
	: AmyException("The Configuration is invalid")
