/*
 * File-backed output whose start runs the base class's doPlay; the loop argument is not passed on.
 */
package com.syretor.audiomanagement.output

import com.syretor.audiomanagement.output.impl.FileAudioOutputBase
import com.syretor.logging.Logger

import javax.inject.Inject

class FileAudioOutput @Inject
constructor(logger: Logger) : FileAudioOutputBase(logger) {

    override fun start(loop: Boolean) {
        this.doPlay()
    }
}
