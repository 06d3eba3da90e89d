/*
 * Output backend that detects the main thread and writes formatted lines.
 */
package com.syretor.logging

interface PlatformLogger {
    fun isMainThread(): Boolean
    fun log(message: String, logLevel: LogLevel)
}
