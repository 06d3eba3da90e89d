/*
 * Single operation that replaces the active audio input with a non-null one.
 */
package com.syretor.audiomanagement.input

public interface AudioInputSetter {
    public fun setAudioInput(audioInput: AudioInput)
}
