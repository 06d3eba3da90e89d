/*
 * Reads and sets the Android system volume of the music stream through the AudioManager obtained
 * from the provided Context, and shows a short toast on the main thread when notifyLowSystemVolume
 * is called. getCurrentSystemVolume and setSystemVolume catch failures, log them and return -1 or
 * false, whereas getMaxSystemVolume lets exceptions reach the caller.
 */
package com.syretor.audiomanagement

import android.content.Context
import android.media.AudioManager
import android.widget.Toast
import com.syretor.audiomanagement.common.impl.AudioSystemBase
import com.syretor.audiomanagement.context.ContextProvider
import com.syretor.logging.Logger
import java.util.concurrent.Executor
import javax.inject.Inject

class AudioSystemImpl @Inject constructor(logger: Logger, private val contextProvider: ContextProvider, private val mainThreadRunner:Executor)
    : AudioSystemBase(logger){


    override fun getCurrentSystemVolume(): Int {
        var result = -1
        try {
            result = getSystemAudioManager().getStreamVolume(STREAM_TYPE)
        }
        catch (ex:Exception){
            ex.message?.let { logger.error(it, ex) }
            logger.info(ex.localizedMessage)
        }

        return result
    }

    private fun getSystemAudioManager(): AudioManager {
        // A missing Context becomes a NullPointerException with guidance, which the volume getter
        // and setter catch but getMaxSystemVolume does not.
        val context = contextProvider.getContext() ?: throw NullPointerException("The context cannot be null. Provide a Context instance by using the SessionManager.setContext(Context) method.")
        return context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    override fun getMaxSystemVolume(): Int {
        return getSystemAudioManager().getStreamMaxVolume(STREAM_TYPE)
    }

    override fun setSystemVolume(level:Int): Boolean {
        var result = false
        try {
            // A flags value of 0 asks AudioManager for no volume UI or feedback sound with the
            // change.
            getSystemAudioManager().setStreamVolume(STREAM_TYPE, level, 0)
            result = true
        }
        catch (ex:Exception){
            ex.message?.let { logger.error(it, ex) }
            logger.info(ex.localizedMessage)
        }

        return result
    }

    companion object {
        var STREAM_TYPE = AudioManager.STREAM_MUSIC
            private set
    }

    override fun notifyLowSystemVolume() {
        val context = contextProvider.getContext()
        // Without a Context the warning is skipped and nothing is logged.
        if(context != null)
            // Toasts have to be shown from the main thread, so the toast is posted through the
            // provided executor.
            mainThreadRunner.execute {
                Toast.makeText(context, "Warning: The system volume is below the detection levels.", Toast.LENGTH_SHORT).show()
            }
    }
}
