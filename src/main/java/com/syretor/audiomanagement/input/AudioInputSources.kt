/*
 * Supplies audio inputs from the microphone, from a file path with optional looping, or a default;
 * any of these may be null.
 */
package com.syretor.audiomanagement.input

public interface AudioInputSources {
    public val micAudioInput: AudioInput?
    public fun getFileAudioInput(path: String): AudioInput?
    public fun getFileAudioInput(path: String, loopOverFiles: Boolean): AudioInput?
    public fun getDefault(): AudioInput?
}
