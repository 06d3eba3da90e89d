/*
 * Supplies the volume raise and volume check shared by platform audio systems, built only from the
 * subclass's current and maximum volume readings, its volume setter and its low-volume
 * notification.
 */
package com.syretor.audiomanagement.common.impl

import com.syretor.audiomanagement.common.AudioSystem
import com.syretor.logging.Logger

/**
 * Implementation of common features for audio system
 */
abstract class AudioSystemBase (
    protected var logger: Logger
): AudioSystem {
    // The last system volume before settings related to broadcasting were applied
    protected var lastSystemVolume: Int = -1

    companion object {
        val UNABLE_TO_ADJUST_SYSTEM_VOLUME = "UNABLE TO ADJUST SYSTEM VOLUME."
    }

    /**
     * Saves the previous volume, then raises the volume to 90 percent of the maximum only when it
     * is below that. With a maximum of 15 the target is 15 * 90 / 100 = 13 by integer division, so
     * a volume of 10 becomes 13, while 14 is left alone and -1 is returned.
     */
    override fun adjustSystemVolume(): Int {
        try {
            this.lastSystemVolume = this.getCurrentSystemVolume()
            val maxVolume = this.getMaxSystemVolume()
            val newVolume = maxVolume * AudioSystem.BROADCASTING_VOLUME_LEVEL / 100

            if (this.lastSystemVolume < 0) {
                this.logger.error(UNABLE_TO_ADJUST_SYSTEM_VOLUME)
            }
            else if (this.lastSystemVolume < newVolume) {
                if (this.setSystemVolume(newVolume)) return newVolume
            }
        } catch (e: Exception) {
            this.logger.error(UNABLE_TO_ADJUST_SYSTEM_VOLUME)
            this.logger.info(e.localizedMessage ?: e.toString())
        }
        return -1
    }

    /**
     * With a maximum of 15 the floor is 15 * 60 / 100 = 9, so a volume of 8 notifies and returns
     * false. Any exception also yields false, without notifying.
     */
    override fun checkOutputLevels(): Boolean {
        try {
            val currentVolume = this.getCurrentSystemVolume()
            val maxVolume = this.getMaxSystemVolume()
            val minimumValue = maxVolume * AudioSystem.MINIMUM_VOLUME_LEVEL / 100
            if (currentVolume < minimumValue) {
                this.notifyLowSystemVolume()
                return false
            }
            return true
        } catch (ignored: Exception) {
            return false
        }
    }

    protected abstract fun notifyLowSystemVolume();
}
