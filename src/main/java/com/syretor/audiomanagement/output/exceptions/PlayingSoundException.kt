package com.syretor.audiomanagement.output.exceptions

/**
 * Wraps an error raised while playing a sound.
 */
class PlayingSoundException(cause: Throwable) : Exception("Error playing sound", cause)
