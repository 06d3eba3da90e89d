/*
 * Runs the SDK's detection end to end under Robolectric on the shared AmyDetector component: each
 * test configures settings with a file or microphone input, registers handlers that record
 * detection tags and state changes, configures signals on the detector service and starts
 * detection through the start command. Conditions are polled with waitUntil, which also runs the
 * main looper so posted events arrive. Because the component is shared across tests, the @After
 * step stops detection, waits for STOPPED and removes this instance's handlers, so the next test
 * starts with no detection running and no leftover handlers.
 */
package com.syretor.amy

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import com.syretor.amy.events.DetectionEvent
import com.syretor.amy.events.DetectionStateChangedEvent
import com.syretor.amy.events.LicenseStateChangedEvent
import com.syretor.amy.exceptions.DetectionAlreadyStarted
import com.syretor.amy.exceptions.InvalidSignalConfigurationException
import com.syretor.amy.exceptions.LicenseException
import com.syretor.amy.exceptions.SignalsNotConfiguredException
import com.syretor.amy.jni.NativeReturnCode
import com.syretor.audiomanagement.input.AudioInput
import com.syretor.eventmanager.EventHandler
import com.syretor.stubs.ShadowDetectorNative
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sin

/**
 * The SDK's detection, behind the licence check: signals are configured through the service and
 * detection starts through the component's StartDetectionCommand, as start does after the check.
 */
@RunWith(RobolectricTestRunner::class)
class DetectionTest {
    /**
     * The same component and service back every test in the class, so state left by one test
     * carries into the next.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val component = AmyDetector.component
    private val service = component.amyDetectorService
    /**
     * Appended by the event handlers while the test thread polls them, so a copy-on-write list
     * lets reads and appends overlap without a concurrent-modification failure.
     */
    private val tags = CopyOnWriteArrayList<String>()
    private val states = CopyOnWriteArrayList<DetectionState>()
    private val detectionHandler = object : EventHandler<DetectionEvent> {
        override fun handle(event: DetectionEvent) {
            tags.add(event.tag)
        }
    }
    private val stateHandler = object : EventHandler<DetectionStateChangedEvent> {
        override fun handle(event: DetectionStateChangedEvent) {
            states.add(event.newState)
        }
    }

    /**
     * The context is set before the settings are applied, and the handlers are added after the
     * configuration, once per test.
     */
    private fun configure(input: AudioInput) {
        component.contextSetter.setContext(app)
        // The credential and server address are not meant to reach a working server; detection
        // here is started past the licence check.
        AmyDetector.configure(Settings.Builder.serverUrl("http://localhost:1/").credential("user", "secret")
            .withLicense("", object : EventHandler<LicenseStateChangedEvent> {
                override fun handle(event: LicenseStateChangedEvent) {}
            }).withAudioInput(input).build())
        service.addDetectionEventHandler(detectionHandler)
        service.addDetectionStateChangedEventHandler(stateHandler)
    }

    /**
     * A one-second 1 kHz tone file at the given amplitude, passed with the same true flag as the
     * other file inputs.
     */
    private fun fileInput(amplitude: Int) =
        component.audioInputSources.getFileAudioInput(wavFile(amplitude).path, true)!!

    /**
     * Runs the command directly through the executor; errors such as missing signals or an already
     * started detection come straight out of execute, as detectionErrors expects.
     */
    private fun startDetection(profile: DetectionProfile) {
        val command = component.startDetectionCommand
        command.configure(profile)
        component.commandExecutor.execute(command)
    }

    @After
    fun stop() {
        // Stopping and waiting for STOPPED keeps the next test's start from failing with
        // DetectionAlreadyStarted.
        service.stop()
        waitUntil { service.getState() == DetectionState.STOPPED }
        // Without removal, the shared service would keep calling handlers that belong to finished
        // test instances.
        service.removeDetectionEventHandler(detectionHandler)
        service.removeDetectionStateChangedEventHandler(stateHandler)
    }

    @Test
    fun loudWavIsDetectedWithItsTagUntilStoppedAndAgainOnANewStart() {
        configure(fileInput(20000))
        // The tag given to the configurator is the tag carried by the detection events checked
        // below.
        service.configureSignals(SignalConfigurator("doorbell", "doorbell config"))
        startDetection(DetectionProfile.HIGH)

        waitUntil { tags.isNotEmpty() }
        assertEquals("doorbell", tags[0])
        assertEquals(DetectionState.DETECTING, states[0])
        assertEquals(DetectionState.DETECTING, service.getState())
        assertEquals(DetectionProfile.HIGH, service.getCurrentProfile())

        service.stop()
        // Waits on the recorded state rather than the service, so the STOPPED event itself has
        // been delivered.
        waitUntil { states.lastOrNull() == DetectionState.STOPPED }
        assertNull(service.getCurrentProfile())

        // started again with the signals configured before
        tags.clear()
        // The signals are not configured again, so this shows that they survive a stop.
        startDetection(DetectionProfile.HIGH)
        waitUntil { tags.isNotEmpty() }
        assertEquals("doorbell", tags[0])
    }

    @Test
    fun silentWavIsNotDetected() {
        configure(fileInput(0))
        // The map form of configureSignals takes the same tag-to-configurations pairs as the
        // configurator.
        service.configureSignals(mapOf("doorbell" to listOf("doorbell config")))
        startDetection(DetectionProfile.HIGH)

        waitUntil { states.contains(DetectionState.DETECTING) }
        // One second matches the length of the tone file, giving the silent input time to be fully
        // scanned; the following waitUntil runs the main looper once more to deliver anything
        // already posted.
        Thread.sleep(1000)
        waitUntil { true }
        assertTrue(tags.isEmpty())
    }

    @Test
    fun lowProfilePausesOnItsDutyCycle() {
        configure(fileInput(0))
        service.configureSignals(SignalConfigurator("doorbell", "doorbell config"))
        // Silence is used so that only the profile's duty cycle, and no detection, changes the
        // state.
        startDetection(DetectionProfile.LOW)

        waitUntil { states.contains(DetectionState.INTERRUPTED) }
        assertEquals(DetectionState.INTERRUPTED, service.getState())
        waitUntil { states.lastOrNull() == DetectionState.DETECTING }
        // The whole list must match, so no other state may come between the pause and the
        // resumption.
        assertEquals(listOf(DetectionState.DETECTING, DetectionState.INTERRUPTED, DetectionState.DETECTING), states)
    }

    @Test
    fun movementProfilePausesWhenStillAndResumesOnMovement() {
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The sensor is added before detection starts so the movement profile finds an
        // accelerometer.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        configure(fileInput(0))
        service.configureSignals(SignalConfigurator("doorbell", "doorbell config"))
        startDetection(DetectionProfile.MOVEMENT)
        waitUntil { states.contains(DetectionState.DETECTING) }

        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        fun accelerate(x: Float, y: Float, z: Float) = shadowOf(sensorManager)
            .sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, y, z)).build())
        // A magnitude of about 9.5, close to gravity alone, counts as no movement and leads to
        // INTERRUPTED within the eight seconds allowed.
        repeat(20) { accelerate(0f, 0f, 9.5f) } // still: gravity, with the sensor's offset
        waitUntil(8000) { states.lastOrNull() == DetectionState.INTERRUPTED }
        // Each of these readings has a magnitude of sqrt(36 + 36 + 225), about 17.2, well above
        // the still reading, which counts as movement.
        repeat(5) { accelerate(6f, 6f, 15f) }
        waitUntil { states.lastOrNull() == DetectionState.DETECTING }
    }

    @Test
    fun microphoneSamplesAreDetected() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // sin(i / 7.0) repeats every 2π·7, about 44 samples, near 1 kHz at 44.1 kHz and so
                // close to the tone in the WAV files; the phase restarts with each read.
                for (i in 0 until size) data[offset + i] = (20000 * sin(i / 7.0)).toInt().toShort()
                // The short sleep paces each read instead of letting the recording loop spin.
                Thread.sleep(5)
                return size
            }
        })
        // Set up after the permission and the fake audio source, so the microphone input reads
        // from that source.
        configure(component.audioInputSources.micAudioInput!!)
        service.configureSignals(SignalConfigurator("smoke_alarm", "smoke alarm config"))
        startDetection(DetectionProfile.HIGH)

        waitUntil { tags.isNotEmpty() }
        assertEquals("smoke_alarm", tags[0])
    }

    @Test
    fun detectionErrors() {
        configure(fileInput(0))
        val invalid = assertThrows(InvalidSignalConfigurationException::class.java) {
            // A configuration of only a space is refused with the native INVALID_CONFIGURATION
            // code.
            service.configureSignals(SignalConfigurator("doorbell", " "))
        }
        assertEquals(NativeReturnCode.INVALID_CONFIGURATION, invalid.nativeReturnCode)
        // The start that follows the refused configuration finds no signals configured.
        assertThrows(SignalsNotConfiguredException::class.java) { startDetection(DetectionProfile.HIGH) }

        service.configureSignals(SignalConfigurator("doorbell", "doorbell config"))
        startDetection(DetectionProfile.HIGH)
        waitUntil { service.getState() == DetectionState.DETECTING }
        // A second start while DETECTING is refused.
        assertThrows(DetectionAlreadyStarted::class.java) { startDetection(DetectionProfile.HIGH) }
        service.stop()
        waitUntil { service.getState() == DetectionState.STOPPED }

        // the licence is refused: start through the service fails before detecting
        assertThrows(LicenseException::class.java) { service.start(DetectionProfile.HIGH) }
        assertEquals(DetectionState.STOPPED, service.getState())
    }
}
