/*
 * Declares logging calls for each level that take a string or an array of items, error variants
 * that take a Throwable, and a data call for LogData records.
 */
package com.syretor.logging

interface Logger {
    var logLevel: LogLevel

    fun debug(items: Array<Any>)
    fun debug(message: String)

    fun info(items: Array<Any>)
    fun info(message: String)

    fun warn(message: String)
    fun warn(items: Array<Any>)

    fun error(message: String)
    fun error(message: String, throwable: Throwable)
    fun error(items: Array<Any>)
    fun error(items: Array<Any>, throwable: Throwable)
    fun error(throwable: Throwable)

    fun <T: LogData> data(data: T)
}
