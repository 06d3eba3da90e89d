/*
 * Maps each LogLevel to the android.util.Log call of matching priority, all under one tag, and
 * answers isMainThread by comparing the calling thread's Looper with the main Looper.
 */
package com.syretor.amy.logging

import android.os.Looper
import android.util.Log
import com.syretor.logging.LogLevel
import com.syretor.logging.PlatformLogger

/**
 * Writes the SDK's log to android.util.Log at the priority of each level.
 */
class AndroidLogger : PlatformLogger {
    val LOG_TAG = "AmySDK"

    /**
     * A thread without a Looper gets null from myLooper, so it counts as not main.
     */
    override fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    override fun log(message: String, logLevel: LogLevel) {
        when (logLevel) {
            LogLevel.ERROR -> Log.e(LOG_TAG, message)
            LogLevel.WARNING -> Log.w(LOG_TAG, message)
            LogLevel.INFO -> Log.i(LOG_TAG, message)
            LogLevel.DEBUG -> Log.d(LOG_TAG, message)
            LogLevel.VERBOSE -> Log.v(LOG_TAG, message)
            // NONE writes nothing.
            LogLevel.NONE -> {}
        }
    }
}
