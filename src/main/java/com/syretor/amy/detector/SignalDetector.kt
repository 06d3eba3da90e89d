/*
 * Defines a detector that loads signal configurations grouped by tag, starts with a profile, and
 * stops. It reports its state and current profile, and lets listeners subscribe to state changes
 * and to detections. Configuring signals can fail with InvalidSignalConfigurationException.
 */
package com.syretor.amy.detector

import com.syretor.amy.DetectionProfile
import com.syretor.amy.DetectionState
import com.syretor.amy.events.DetectionEvent
import com.syretor.amy.events.DetectionStateChangedEvent
import com.syretor.amy.exceptions.InvalidSignalConfigurationException
import com.syretor.eventmanager.EventHandler

interface SignalDetector {
    @Throws(InvalidSignalConfigurationException::class)
    fun configureSignals(signalConfigs: Map<String, List<String>>)
    fun start(profile: DetectionProfile)
    fun stop()
    fun getState(): DetectionState
    fun getCurrentProfile(): DetectionProfile?
    fun addDetectionStateChangedEventHandler(eventHandler: EventHandler<DetectionStateChangedEvent>)
    fun removeDetectionStateChangedEventHandler(eventHandler: EventHandler<DetectionStateChangedEvent>)
    fun addDetectionEventHandler(eventHandler: EventHandler<DetectionEvent>)
    fun removeDetectionEventHandler(eventHandler: EventHandler<DetectionEvent>)
}
