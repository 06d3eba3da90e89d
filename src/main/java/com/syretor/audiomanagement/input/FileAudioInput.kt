/*
 * Reads audio from a file; start goes straight to the base class's doRecord, with no permission
 * step.
 */
package com.syretor.audiomanagement.input

import com.syretor.audiomanagement.input.impl.FileAudioInputBase
import com.syretor.logging.Logger

import javax.inject.Inject

/**
 * Audio input which scans a file.
 */
public class FileAudioInput @Inject constructor(
    logger: Logger,
) : FileAudioInputBase(logger) {

    override fun start() {
        doRecord()
    }

}
