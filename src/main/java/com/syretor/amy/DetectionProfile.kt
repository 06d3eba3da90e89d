package com.syretor.amy

/**
 *
 * States the various configs of profile that can be listened to.
 *
 * */
enum class DetectionProfile {
    /**
     * Profile on high sensibility.
     */
    HIGH,

    /**
     * Profile on medimum sensibility.
     */
    MEDIUM,

    /**
     * Profile with low sensibility.
     */
    LOW,

    /**
     * Sensibility movement.
     */
    MOVEMENT
}
