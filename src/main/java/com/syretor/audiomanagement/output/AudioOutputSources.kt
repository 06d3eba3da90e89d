package com.syretor.audiomanagement.output

interface AudioOutputSources {

    val default : AudioOutput

    fun getFileAudioOutput(path: String): AudioOutput

    val speakerAudioOutput: AudioOutput
}
