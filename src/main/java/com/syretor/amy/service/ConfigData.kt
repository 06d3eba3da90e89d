/*
 * Holds one named block of configuration content with its last update time; every field can be
 * reassigned.
 */
package com.syretor.amy.service

import java.util.Date

class ConfigData(var name: String, var lastUpdate: Date, var content: String)
