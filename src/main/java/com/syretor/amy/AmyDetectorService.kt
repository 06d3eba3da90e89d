package com.syretor.amy

import com.syretor.amy.events.DetectionEvent
import com.syretor.amy.events.DetectionStateChangedEvent
import com.syretor.amy.exceptions.InvalidSignalConfigurationException
import com.syretor.comamdexecutor.AsyncCall
import com.syretor.comamdexecutor.Callback
import com.syretor.eventmanager.EventHandler

/**
 *
 * Provides the basic functions needed to control sound detection.
 *
 * */
interface AmyDetectorService {

    /**
     * Registers an event listener for detection event.
     *
     * Note that a handler must be added to be able to receive detection events.
     */
    fun addDetectionEventHandler(eventHandler: EventHandler<DetectionEvent>)

    /**
     * Registers an event listener for detection state changed update.
     *
     * Note that a handler must be added to be able to receive detection state update.
     */
    fun addDetectionStateChangedEventHandler(
        eventHandler: EventHandler<DetectionStateChangedEvent>
    )

    /**
     * Associates one or all signal to a config. Note that a config can be associated to a signal
     * only once. Configuring its association multiple times has no effect.
     */
    @Throws(InvalidSignalConfigurationException::class)
    fun configureSignals(signalConfigurator: SignalConfigurator)

    /**
     * Associates one or all signals to configs. A config can be associated to a signal only once.
     * Configuring its association multiple times has no effect.
     */
    @Throws(InvalidSignalConfigurationException::class)
    fun configureSignals(signalConfigs: Map<String, List<String>>)

    /**
     * Returns the current profile being used.
     */
    fun getCurrentProfile(): DetectionProfile?

    /**
     * Returns the current state of the detection.
     */
    fun getState(): DetectionState

    /**
     * Removes an event listener that was previously registered.
     */
    fun removeDetectionEventHandler(eventHandler: EventHandler<DetectionEvent>)

    /**
     * Removes an event listener that was previously registered.
     */
    fun removeDetectionStateChangedEventHandler(
        eventHandler: EventHandler<DetectionStateChangedEvent>
    )

    /**
     * Start the sound detection for a specific profile. The result of the call can be known with
     * the callback.
     *
     * Note that if the start was unsuccessful, this call and the subsequent event will tell.
     */
    fun start(
        detectionProfile: DetectionProfile,
        callback: Callback<Void?>
    ): AsyncCall

    /**
     * Start the sound detection for a specific profile.
     */
    @Throws(Exception::class)
    fun start(detectionProfile: DetectionProfile)

    /**
     * Stop any detection.
     */
    fun stop()

}
