/*
 * Single-method contract for replacing the audio output in use.
 */
package com.syretor.audiomanagement.output

interface AudioOutputSetter {

    fun setAudioOutput(audioOutput: AudioOutput)

}
