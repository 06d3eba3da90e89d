package com.syretor.amy

/**
 *
 * States the various state the detection can be in..
 *
 * */
enum class DetectionState {
    /**
     * The detection is interrupted and will be resumed once the cause of the interruption
     * will be solved..
     */
    INTERRUPTED,

    /**
     * The detection is currently active..
     */
    DETECTING,

    /**
     * The detection is currently off..
     */
    STOPPED
}
