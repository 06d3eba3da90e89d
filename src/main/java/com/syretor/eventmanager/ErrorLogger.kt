/*
 * Logs a message together with the exception it describes.
 */
package com.syretor.eventmanager

interface ErrorLogger {
    fun logError(errorMessage: String, exception: Exception)
}
