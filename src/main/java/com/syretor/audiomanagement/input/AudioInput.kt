package com.syretor.audiomanagement.input

import com.syretor.audiomanagement.common.AudioInputStateChangedListener
import com.syretor.audiomanagement.common.OnErrorListener

/**
 * Interface for classes responsible for providing audio input.
 * Usually used to design microphone or file audio input.
 */
public interface AudioInput {
    /**
     * Gets the state of the Audio recorder, in order to know when the recording was either stopped, paused or it's started.
     */
    public fun getState(): InputState

    /**
     * Sets a listener to be called when new audio data is received.
     */
    public fun setAudioBufferReadyListener(listener: AudioBufferReadyListener?)

    /**
     * Gets listener to be called when new audio data is received.
     */
    public fun getAudioBufferReadyListener(): AudioBufferReadyListener?

    /**
     * Pauses the audio recording, and changes its state to paused
     */
    public fun pause()

    /**
     * Resumes the audio recording, and changes its state to started.
     */
    public fun resume()

    /**
     * Stops reading from the input.
     */
    public fun stop()

    /**
     * Sets a listener to be called when an error occurs.
     */
    public fun setOnErrorListener(listener: OnErrorListener?)

    /**
     * Gets the listener to be called when an error occurs.
     */
    public fun getOnErrorListener(): OnErrorListener?

    /**
     * Sets a listener to be called after the scan was stopped.
     */
    public fun setAudioInputStoppedListener(listener: AudioInputStoppedListener?)

    /**
     * Gets the listener to be called after the scan was stopped.
     */
    public fun getAudioInputStoppedListener(): AudioInputStoppedListener?

    /**
     * Sets number of input samples to buffer.
     *
     * @param chunkSize desired chunk size
     */
    public fun setChunkSize(chunkSize: Int)

    /**
     * Gets number of input samples to buffer.
     *
     * @return chunk size
     * @see .setChunkSize
     */
    public fun getChunkSize(): Int

    /**
     * Sets a listener to be called when the state of the input changes
     */
    public fun setOnStateChangedListener(listener: AudioInputStateChangedListener?)

    /**
     * Gets the listener to be called when the state of the input changes
     */
    public fun getOnStateChangedListener(): AudioInputStateChangedListener?

    /**
     * Sets the sample rate for reading the input.
     */
    public fun setSampleRate(sampleRate: Int)

    /**
     * Gets the sample rate for reading the input.
     */
    public fun getSampleRate(): Int

    /**
     * Starts reading from the input.
     */

    public fun start()

}
