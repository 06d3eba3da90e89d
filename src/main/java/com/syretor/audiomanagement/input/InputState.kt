package com.syretor.audiomanagement.input

/**
 * State of an [AudioInput].
 */
public enum class InputState {
    /**
     * Lifecycle of an input: started, stopped or paused.
     */
    STARTED, STOPPED, PAUSED
}
