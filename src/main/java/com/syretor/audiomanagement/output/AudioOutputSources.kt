/*
 * Hands out the default output, file outputs by path, and the speaker output.
 */
package com.syretor.audiomanagement.output

interface AudioOutputSources {

    fun getDefault(): AudioOutput

    fun getFileAudioOutput(path: String): AudioOutput

    val speakerAudioOutput: AudioOutput
}
