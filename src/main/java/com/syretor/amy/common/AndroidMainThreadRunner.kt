/*
 * Posts each runnable to a Handler bound to the main Looper; if building that Handler throws, it
 * prepares and loops a Looper on the calling thread instead.
 */
package com.syretor.amy.common

import android.os.Handler
import android.os.Looper
import com.syretor.eventmanager.MainThreadRunner

class AndroidMainThreadRunner : MainThreadRunner {
    override fun execute(runnable: Runnable) {
        var handler: Handler
        try {
            handler = Handler(Looper.getMainLooper())
        } catch (e: Exception) {
            Looper.prepare()
            handler = Handler()
            Looper.loop()
        }

        handler.post(runnable)
    }
}
