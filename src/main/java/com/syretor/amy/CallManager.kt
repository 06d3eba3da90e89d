/*
 * Broadcasts with CallIncomingListenerService.ACTION become callInProgress calls on the listener,
 * using the CALL_IN_PROGRESS extra. start registers the receiver on the given context and stop
 * unregisters it. The started flag makes a second start or a second stop do nothing, so the
 * receiver is never registered twice or unregistered when absent.
 */
package com.syretor.amy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.syretor.amy.service.CallIncomingListenerService

/**
 * Tells its listener when a call starts or ends, from the broadcasts of
 * CallIncomingListenerService, between start and stop.
 */
class CallManager(private val context: Context, private val listener: CallManagerListener) {

    interface CallManagerListener {
        fun callInProgress(inProgress: Boolean)
    }

    private var started = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An intent without the extra reports false, that is, no call in progress.
            listener.callInProgress(intent.getBooleanExtra(CallIncomingListenerService.CALL_IN_PROGRESS, false))
        }
    }

    fun start() {
        if (!started) {
            context.registerReceiver(receiver, IntentFilter(CallIncomingListenerService.ACTION))
            started = true
        }
    }

    fun stop() {
        if (started) {
            context.unregisterReceiver(receiver)
            started = false
        }
    }
}
