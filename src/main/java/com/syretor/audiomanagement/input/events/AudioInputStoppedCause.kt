package com.syretor.audiomanagement.input.events

/**
 * Why an audio input stopped by itself.
 */
enum class AudioInputStoppedCause {
    /**
     * The whole input was read, as at the end of a file that is not looped.
     */
    INPUT_READ_COMPLETED
}
