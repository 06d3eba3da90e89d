package com.syretor.audiomanagement.output

import com.syretor.audiomanagement.output.impl.FileAudioOutputBase
import com.syretor.logging.Logger

import javax.inject.Inject

class FileAudioOutput @Inject
constructor(console: Logger) : FileAudioOutputBase(console) {

    override fun start(loop: Boolean) {
        this.doPlay()
    }
}
