package com.syretor.audiomanagement.input.exceptions

/**
 * Thrown when the microphone gives no audio.
 */
class MicNotAvailableException : Exception("The microphone is not available")
