/*
 * Every access builds a new input from a factory: micAudioInput calls its factory on each read,
 * and getDefault reads micAudioInput, so two reads give whatever two factory calls give. A file
 * input gets its path and looping flag before it is returned, with looping off in the one-argument
 * form.
 */
package com.syretor.audiomanagement.input.impl

import com.syretor.audiomanagement.input.AudioInput
import com.syretor.audiomanagement.input.AudioInputSources
import com.syretor.logging.Logger
import java.util.concurrent.Callable

/**
 * The inputs the library offers: the microphone, the default one, and file inputs.
 */
class AudioInputSourcesImpl(
    private val micAudioInputFactory: Callable<AudioInput>,
    private val fileAudioInputFactory: Callable<FileAudioInputBase>,
    private val logger: Logger
) : AudioInputSources {

    override val micAudioInput: AudioInput?
        get() = micAudioInputFactory.call()

    override fun getFileAudioInput(path: String): AudioInput? = getFileAudioInput(path, false)

    override fun getFileAudioInput(path: String, loopOverFiles: Boolean): AudioInput? {
        logger.debug("File audio input for $path")
        val input = fileAudioInputFactory.call()
        input.path = path
        input.loopOverFiles = loopOverFiles
        return input
    }

    override fun getDefault(): AudioInput? = micAudioInput
}
