package com.syretor.audiomanagement.common

/**
 * Base class for system audio settings
 */
interface AudioSystem {
    /**
     * Both levels are percentages of the maximum volume reported by the implementation, not
     * absolute volume steps.
     */
    companion object {
        /**
         * The minimum volume in percentage for error prevention
         */
        val MINIMUM_VOLUME_LEVEL: Int = 60

        /***
         * The percentage for broadcast audio
         */
        val BROADCASTING_VOLUME_LEVEL: Int = 90
    }

    /**
     * Gets the maximum volume level for the output audio
     * @return the maximum volume level for the output audio
     */
    fun getMaxSystemVolume(): Int

    /**
     * Gets the current volume level for the output audio
     * @return the current volume level for the output audio
     */
    fun getCurrentSystemVolume(): Int

    /**
     * Adjust the system volume according to broadcasting conditions
     * @return the new system volume value, or -1 if it was not changed
     */
    fun adjustSystemVolume(): Int

    /**
     * Set the system volume to a custom level
     * @param level the value to change
     * @return when the volume is changed
     */
    fun setSystemVolume(level: Int): Boolean

    /**
     * Verifies if the system volume is inside the allowed levels to avoid conflict in broadcasting messages
     * @return true if the volume level is correct
     */
    fun checkOutputLevels(): Boolean
}
