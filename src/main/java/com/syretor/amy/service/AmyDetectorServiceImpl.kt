/*
 * Puts a facade over a signal detector. Signal setup, stop, state and profile queries, and event
 * handler registration all pass straight to the detector. Starting detection instead checks the
 * license first, then builds a StartDetectionCommand with the command factory, gives it the
 * profile and hands it to the command executor. The blocking start lets a license failure
 * propagate to the caller. The callback start turns that failure into a callback result plus a
 * fresh AsyncCall. In both cases no command is created when the license check fails.
 */
package com.syretor.amy.service

import com.syretor.amy.AmyDetectorService
import com.syretor.amy.DetectionProfile
import com.syretor.amy.DetectionState
import com.syretor.amy.SignalConfigurator
import com.syretor.amy.detector.SignalDetector
import com.syretor.amy.detector.commands.StartDetectionCommand
import com.syretor.amy.events.DetectionEvent
import com.syretor.amy.events.DetectionStateChangedEvent
import com.syretor.amy.exceptions.LicenseException
import com.syretor.amy.security.LicenseVerifier
import com.syretor.comamdexecutor.AsyncCall
import com.syretor.comamdexecutor.Callback
import com.syretor.comamdexecutor.CommandExecutor
import com.syretor.comamdexecutor.CommandFactory
import com.syretor.comamdexecutor.impl.CallbackResultImpl
import com.syretor.eventmanager.EventHandler

class AmyDetectorServiceImpl(
    private val signalDetector: SignalDetector,
    private val commandExecutor: CommandExecutor,
    private val commandFactory: CommandFactory,
    private val licenseVerifier: LicenseVerifier
) : AmyDetectorService {
    override fun configureSignals(signalConfigs: Map<String, List<String>>) {
        signalDetector.configureSignals(signalConfigs)
    }

    /**
     * Only the configurator's signalConfigs map is used, so both overloads end in the same
     * detector call.
     */
    override fun configureSignals(signalConfigurator: SignalConfigurator) {
        signalDetector.configureSignals(signalConfigurator.signalConfigs)
    }

    /**
     * verifyLicense runs first, so a LicenseException from the verifier leaves this method before
     * any command is created or executed.
     */
    override fun start(detectionProfile: DetectionProfile) {
        verifyLicense()
        val command = commandFactory.create(StartDetectionCommand::class.java)
        command.configure(detectionProfile)
        commandExecutor.execute(command)
    }

    override fun start(
        detectionProfile: DetectionProfile,
        callback: Callback<Void?>
    ): AsyncCall {
        // A non-null result means the license check failed and the callback has already received
        // the exception, so that call is returned without starting detection.
        var asyncCall = verifyLicense(callback)
        if (asyncCall != null) {
            return asyncCall
        }
        val command = commandFactory.create(StartDetectionCommand::class.java)
        command.configure(detectionProfile)
        asyncCall = commandExecutor.executeAsync(command, callback)
        return asyncCall
    }

    override fun stop() {
        signalDetector.stop()
    }

    override fun getState(): DetectionState {
        return signalDetector.getState()
    }

    override fun getCurrentProfile(): DetectionProfile? {
        return signalDetector.getCurrentProfile()
    }

    override fun addDetectionStateChangedEventHandler(eventHandler: EventHandler<DetectionStateChangedEvent>) {
        signalDetector.addDetectionStateChangedEventHandler(eventHandler)
    }

    override fun removeDetectionStateChangedEventHandler(eventHandler: EventHandler<DetectionStateChangedEvent>) {
        signalDetector.removeDetectionStateChangedEventHandler(eventHandler)
    }

    override fun addDetectionEventHandler(eventHandler: EventHandler<DetectionEvent>) {
        signalDetector.addDetectionEventHandler(eventHandler)
    }

    override fun removeDetectionEventHandler(eventHandler: EventHandler<DetectionEvent>) {
        signalDetector.removeDetectionEventHandler(eventHandler)
    }

    /**
     * Returns null when the license is valid. On a LicenseException it reports the error to the
     * callback together with a new AsyncCall and returns that same AsyncCall, so the caller's
     * handle matches the one in the result.
     */
    private fun <T> verifyLicense(callback: Callback<T>): AsyncCall? {
        try {
            verifyLicense()
            return null
        } catch (e: LicenseException) {
            val asyncCall = AsyncCall()
            callback.callback(CallbackResultImpl(e, asyncCall))
            return asyncCall
        }
    }

    @Throws(LicenseException::class)
    private fun verifyLicense() {
        licenseVerifier.verifyLicense()
    }
}
