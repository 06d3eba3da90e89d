package com.syretor.audiomanagement.input.impl

import com.syretor.audiomanagement.input.AudioInputStoppedListener
import com.syretor.audiomanagement.input.events.AudioInputStoppedCause
import com.syretor.logging.Logger

/**
 * Audio input that reads a WAV file, or every WAV file of a folder, given by path.
 */
abstract class FileAudioInputBase(logger: Logger) : AudioInputBase(logger) {

    /**
     * Empty until set, as AudioInputSourcesImpl does.
     */
    var path: String = ""

    /**
     * When true, the reading starts again at the end instead of stopping.
     */
    var loopOverFiles: Boolean = false

    /**
     * Path and loop flag are taken at this moment, so a change during a recording applies from the
     * next start.
     */
    override fun createRecorderThread(): RecorderThreadBase {
        return FileRecorderThread(
            logger,
            getChunkSize(),
            getSampleRate(),
            getProcessRecordedDataMultiThread(),
            path,
            loopOverFiles,
            // The end is reported to the listener set when it happens, so a detached input reports
            // to no one.
            object : AudioInputStoppedListener {
                override fun audioScanStopped(cause: AudioInputStoppedCause) {
                    getAudioInputStoppedListener()?.audioScanStopped(cause)
                }
            }
        )
    }
}
