/*
 * Writes each message to standard output after a UTC timestamp, a fixed tag and the level in
 * brackets. log builds the line and doLog prints it.
 */
package com.syretor.logging.impl

import com.syretor.logging.LogLevel
import com.syretor.logging.PlatformLogger

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DefaultPlatformLogger(): PlatformLogger {
    val LOG_TAG = "DefaultSyretorLogger"

    override fun isMainThread(): Boolean = Thread.currentThread().id == 1L

    override fun log(message: String, logLevel: LogLevel) {
        doLog(buildOutput(message, logLevel))
    }

    internal fun doLog(builtMessage: String) {
        println(builtMessage)
    }

    private fun buildOutput(message: String, logLevel: LogLevel): String {
        // For example: "2024-01-02 03:04:05.678 DefaultSyretorLogger [INFO] >>> message" (UTC).
        return "${getFormattedDate()} $LOG_TAG [$logLevel] >>> $message"
    }

    private fun formatDate(time: Date): String {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads. The US locale keeps digits and separators fixed.
        val formatter =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(time)
    }

    private fun getFormattedDate(): String {
        return formatDate(currentDatetime)
    }

    /**
     * It is read fresh on every access, so each line carries the time of its own log call.
     */
    internal val currentDatetime: Date
        get() = Calendar.getInstance().time
}
