package com.syretor.audiomanagement.input.exceptions

/**
 * Wraps an error raised while recording audio.
 */
class RecordingAudioException(cause: Throwable) : Exception("Error recording audio", cause)
