/*
 * Drives native signal detection from recorded audio. configureSignals loads one native detector
 * per signal and maps each returned configId to its tag and to a fresh N-of-M filter. start
 * registers the audio handler and starts input at 44100 Hz. Each recorded chunk is pushed to the
 * native wrapper, and each configId's filter decides whether its tag is reported as a
 * DetectionEvent. Detection state is read from the input strategy, and input state changes are
 * re-sent as DetectionStateChangedEvent, with all filters reset on interruption. configureSignals
 * must finish successfully before start.
 */
package com.syretor.amy.detector.impl

import com.syretor.amy.DetectionProfile
import com.syretor.amy.DetectionState
import com.syretor.amy.Settings
import com.syretor.amy.detector.FalsePositivesFilter
import com.syretor.amy.detector.SignalDetector
import com.syretor.amy.events.DetectionEvent
import com.syretor.amy.events.DetectionStateChangedEvent
import com.syretor.amy.exceptions.DetectionAlreadyStarted
import com.syretor.amy.exceptions.InvalidSignalConfigurationException
import com.syretor.amy.exceptions.SignalsNotConfiguredException
import com.syretor.amy.jni.NativeDetectorWrapper
import com.syretor.amy.jni.NativeReturnCode
import com.syretor.amy.media.InputStrategy
import com.syretor.audiomanagement.input.AudioData
import com.syretor.audiomanagement.input.InputState
import com.syretor.audiomanagement.input.events.AudioInputStateChangedEvent
import com.syretor.audiomanagement.input.events.AudioRecordedEvent
import com.syretor.eventmanager.EventHandler
import com.syretor.eventmanager.EventManager
import com.syretor.logging.Logger

internal class SignalDetectorImpl(private val eventManager: EventManager,
                                  private val settings: Settings,
                                  private val inputStrategy: InputStrategy,
                                  private val nativeDetectorWrapper: NativeDetectorWrapper,
                                  private val logger: Logger) : SignalDetector {

    /**
     * Set only after every signal has loaded; start throws SignalsNotConfiguredException while
     * this is false.
     */
    private var configured: Boolean = false
    private var lastUsedProfile: DetectionProfile? = null
    /**
     * The same rate is used to load detectors and to start input, so the two always match.
     */
    private val defaultSampleRate = 44100

    /**
     * Maps native configId to tag; several configIds share one tag when that tag lists several
     * signals.
     */
    private val detectorTags = HashMap<Int, String>()
    /**
     * Gives each configId its own filter, so each signal's history is judged separately even when
     * signals share a tag.
     */
    private val detectorFilters = HashMap<Int, FalsePositivesFilter>()

    /**
     * Registered once at construction; each input state change is mapped through getDetectionState
     * and re-sent as a detection state change.
     */
    init {
        eventManager.on(AudioInputStateChangedEvent::class.java,
                object : EventHandler<AudioInputStateChangedEvent> {
                    override fun handle(event: AudioInputStateChangedEvent) {
                       val state = getDetectionState(event.newState)
                        eventManager.trigger(DetectionStateChangedEvent(this, getDetectionState(event.oldState), state))
                        // A pause breaks the audio stream, so old positives are cleared and cannot
                        // count towards chunks after the pause.
                        if (state == DetectionState.INTERRUPTED) {
                            detectorFilters.values.forEach { it.reset() }
                        }
                    }
                })
    }

    /**
     * Added on start and removed on stop. A failed recording is reported as a DetectionEvent
     * carrying the error instead of a tag.
     */
    private val audioRecordedEventHandler = object : EventHandler<AudioRecordedEvent> {
        override fun handle(event: AudioRecordedEvent) {
            logger.debug("Audio recorded")
            if (event.isSuccess) {
                analyze(event.data!!)
            } else {
                eventManager.trigger(DetectionEvent(this, event.error!!))
                logger.error("Audio recording error", event.error!!)
            }
        }
    }

    @Throws(InvalidSignalConfigurationException::class)
    override fun configureSignals(signalConfigs: Map<String, List<String>>) {
        // Cleared first, so a load failure part-way through leaves the detector unconfigured.
        configured = false
        nativeDetectorWrapper.unloadAllDetectors()
        detectorTags.clear()
        detectorFilters.clear()

        // A tag may list several signals, and each one loads as its own native detector at
        // defaultSampleRate.
        signalConfigs.keys.forEach { tag ->
            signalConfigs[tag]!!.forEach { signal ->
                val result = nativeDetectorWrapper.loadDetector(defaultSampleRate, signal)
                if (result.nativeReturnCode == NativeReturnCode.SUCCESS) {
                    detectorTags.put(result.configId, tag)
                    detectorFilters.put(result.configId, NofMFalsePositivesFilter())
                } else {
                    // On the first failure, every detector loaded so far is unloaded too. The tag
                    // and filter maps keep their earlier entries, but configured stays false.
                    nativeDetectorWrapper.unloadAllDetectors()
                    throw InvalidSignalConfigurationException(tag, signal, result.nativeReturnCode)
                }
            }
        }

        configured = true
    }

    /**
     * STARTED maps to DETECTING, PAUSED maps to INTERRUPTED, and any other input state maps to
     * STOPPED.
     */
    private fun getDetectionState(state: InputState) : DetectionState{
        var newState = DetectionState.STOPPED
        when (state) {
            InputState.STARTED -> newState = DetectionState.DETECTING
            InputState.PAUSED -> newState = DetectionState.INTERRUPTED
            else -> {}
        }
        return newState
    }

    @Throws(SignalsNotConfiguredException::class, DetectionAlreadyStarted::class)
    override fun start(profile: DetectionProfile) {
        // Any input state other than STOPPED counts as already started, and that includes a pause.
        if (getState() != DetectionState.STOPPED)
            throw DetectionAlreadyStarted()

        if (!configured)
            throw SignalsNotConfiguredException()

        // The handler is added before input starts, so chunks from the very start are analyzed.
        inputStrategy.addAudioRecordedEventHandler(audioRecordedEventHandler)
        inputStrategy.start(profile, nativeDetectorWrapper.preferredChunkSize(), defaultSampleRate)
        logger.debug("Detection started")
        lastUsedProfile = profile
    }

    override fun stop() {
        inputStrategy.removeAudioRecordedEventHandler(audioRecordedEventHandler)
        inputStrategy.stop()
        // The native detectors and their tags stay loaded for the next start; only the filter
        // windows start afresh.
        detectorFilters.values.forEach { it.reset() }
        logger.debug("Detection stopped")
    }

    override fun getCurrentProfile(): DetectionProfile? {
        if (getState() != DetectionState.STOPPED)
            return lastUsedProfile
        else
            return null
    }

    private fun analyze(data: AudioData) {
        // Chunks that arrive once input has stopped are dropped.
        if (getState() != DetectionState.STOPPED) {
            // Returns the configIds that fired on this chunk; each detector key is checked against
            // it.
            val detections = nativeDetectorWrapper.pushSamples(data.dataAsShortArray)
            detectorTags.keys.forEach({ t ->
                if (detectorFilters[t]!!.isValid(detections.contains(t))) {
                    logger.debug("Detected tag ${detectorTags[t]!!}")
                    eventManager.trigger(DetectionEvent(this@SignalDetectorImpl, detectorTags[t]!!))
                }
            })
        }
    }

    override fun getState(): DetectionState {
        // State is read from the input strategy each time it is needed, so stops and pauses made
        // there show up here directly.
        return when (inputStrategy.inputState) {
            InputState.STOPPED -> DetectionState.STOPPED
            InputState.PAUSED -> DetectionState.INTERRUPTED
            InputState.STARTED -> DetectionState.DETECTING
            else -> DetectionState.STOPPED
        }
    }

    override fun addDetectionStateChangedEventHandler(eventHandler: EventHandler<DetectionStateChangedEvent>) {
        eventManager.on(DetectionStateChangedEvent::class.java, eventHandler, true)
    }

    override fun removeDetectionStateChangedEventHandler(eventHandler: EventHandler<DetectionStateChangedEvent>) {
        eventManager.off(DetectionStateChangedEvent::class.java, eventHandler)
    }

    override fun addDetectionEventHandler(eventHandler: EventHandler<DetectionEvent>) {
        eventManager.on(DetectionEvent::class.java, eventHandler, true)
    }

    override fun removeDetectionEventHandler(eventHandler: EventHandler<DetectionEvent>) {
        eventManager.off(DetectionEvent::class.java, eventHandler)
    }


}
