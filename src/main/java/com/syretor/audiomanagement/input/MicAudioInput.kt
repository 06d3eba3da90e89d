/*
 * Reads audio from the microphone. start asks for the RECORD_AUDIO permission before recording. If
 * the request throws either permission exception, recording never starts: the failure is logged
 * and passed to the error listener instead of being thrown. The recorder thread is built from the
 * chunk size, sample rate and multi-thread flag current at the moment it is created.
 */
package com.syretor.audiomanagement.input

import android.Manifest
import com.syretor.audiomanagement.AndroidRecorderThread
import com.syretor.audiomanagement.context.ContextProvider
import com.syretor.audiomanagement.input.exceptions.PermissionDeniedException
import com.syretor.audiomanagement.input.exceptions.PermissionRequiredInSynchronousMethodException
import com.syretor.audiomanagement.input.impl.AudioInputBase
import com.syretor.audiomanagement.input.impl.RecorderThreadBase
import com.syretor.audiomanagement.security.PermissionValidator
import com.syretor.logging.Logger

import javax.inject.Inject

/**
 * Audio input which scans the microphone.
 */
class MicAudioInput @Inject constructor(
    logger: Logger,
    private val permissionValidator: PermissionValidator,
    private val contextProvider: ContextProvider
) : AudioInputBase(logger) {

    /**
     * Reads the settings at creation time, so changes made after the thread exists do not reach
     * it.
     */
    override fun createRecorderThread(): RecorderThreadBase {
        return AndroidRecorderThread(
            logger,
            getChunkSize(),
            getSampleRate(),
            getProcessRecordedDataMultiThread(),
            contextProvider
        )
    }

    override fun start() {
        try {
            // Throws when the permission is not granted, which skips doRecord.
            permissionValidator.requestPermissions(Manifest.permission.RECORD_AUDIO)

            doRecord()
        } catch (ex: PermissionRequiredInSynchronousMethodException) {
            // The message is logged at info level only when present, then the whole exception at
            // error level; the error listener may be absent.
            if (ex.localizedMessage != null) {
                logger.info(ex.localizedMessage!!)
            }
            logger.error("Failed scan", ex)
            getOnErrorListener()?.onError(ex)
        } catch (ex: PermissionDeniedException) {
            if (ex.localizedMessage != null) {
                logger.info(ex.localizedMessage!!)
            }
            logger.error("Failed scan", ex)
            getOnErrorListener()?.onError(ex)
        }
    }
}
