/*
 * Robolectric tests that assemble the audio output manager as its caller does, from
 * AudioSystemImpl, PrioritySoundDispatcherImpl, a synchronous EventManagerImpl and a Parts object.
 * Parts answers as provider, sources and settings with one given output. manager() builds that
 * stack and records every PlaybackStateChangedEvent in events, so a test can read the states and
 * errors raised. With ManualOutput a test decides when each sound ends, stepping through the
 * priority queue, loop counts and skipped files. The file and track player outputs and the volume
 * tests use the real classes against Robolectric's AudioManager.
 */
package com.syretor.audiomanagement

import android.content.Context
import android.media.AudioManager
import android.media.AudioTrack
import com.syretor.amy.common.AndroidMainThreadRunner
import com.syretor.amy.logging.AndroidLogger
import com.syretor.amy.wavFile
import com.syretor.audiomanagement.common.AudioSystem
import com.syretor.audiomanagement.context.impl.AndroidContextProvider
import com.syretor.audiomanagement.impl.AudioOutputManagerImpl
import com.syretor.audiomanagement.input.AudioInput
import com.syretor.audiomanagement.input.FileLoaderImpl
import com.syretor.audiomanagement.output.AudioOutput
import com.syretor.audiomanagement.output.AudioOutputProvider
import com.syretor.audiomanagement.output.AudioOutputSources
import com.syretor.audiomanagement.output.FileAudioOutput
import com.syretor.audiomanagement.output.PlaybackState
import com.syretor.audiomanagement.output.TrackPlayerAudioOutput
import com.syretor.audiomanagement.output.events.AudioOutputChangedEvent
import com.syretor.audiomanagement.output.events.PlaybackStateChangedEvent
import com.syretor.audiomanagement.output.exceptions.PlayingSoundException
import com.syretor.audiomanagement.output.impl.AudioOutputBase
import com.syretor.audiomanagement.output.impl.PrioritySoundDispatcherImpl
import com.syretor.eventmanager.ErrorLogger
import com.syretor.eventmanager.EventHandler
import com.syretor.eventmanager.impl.EventManagerImpl
import com.syretor.logging.impl.DataCollectorImpl
import com.syretor.logging.impl.LoggerImpl
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The audio output library, built as its caller builds it, with the caller's own provider,
 * sources and settings.
 */
@RunWith(RobolectricTestRunner::class)
class AudioOutputTest {
    private val app = RuntimeEnvironment.getApplication()
    private val logger = LoggerImpl(AndroidLogger(), DataCollectorImpl())
    /**
     * Tasks given to the event manager run on the calling thread at once, and the ErrorLogger
     * rethrows, so a failing handler fails the test instead of being logged.
     */
    private val eventManager = EventManagerImpl({ it.run() }, object : ErrorLogger {
        override fun logError(errorMessage: String, exception: Exception) = throw exception
    })
    private val contextProvider = AndroidContextProvider().apply { setContext(app) }
    private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * A concurrent list, since events may be raised from player threads as well as the test
     * thread.
     */
    private val events = CopyOnWriteArrayList<PlaybackStateChangedEvent>()

    /** An output that plays until the test completes it. */
    private class ManualOutput : AudioOutputBase() {
        // Sound data of each start, in order; ByteArray equality is identity in the list
        // comparisons, so the very arrays the test passed must reach the output.
        val started = CopyOnWriteArrayList<ByteArray>()
        override var isPlaying = false
        override fun start(loop: Boolean) {
            started.add(soundData!!)
            isPlaying = true
            onPlaybackStateChangeListener?.playbackStateChange(PlaybackState.PLAYING)
        }
        // Stopping raises no state change, so whatever the manager does after stopPlayback happens
        // without a COMPLETED from the output.
        override fun stop() {
            isPlaying = false
        }
        // COMPLETED is what lets the manager start the next queued sound or the next loop.
        fun complete() {
            isPlaying = false
            onPlaybackStateChangeListener?.playbackStateChange(PlaybackState.COMPLETED)
        }
    }

    /** The caller's parts: one output, and auto-adjusted volume. */
    private class Parts(val output: AudioOutput) : AudioOutputProvider, AudioOutputSources, AudioSettings {
        override fun getAudioOutput(): AudioOutput = output
        override fun addAudioOutputChangedEventHandler(eventHandler: EventHandler<AudioOutputChangedEvent>) {}
        override fun removeAudioOutputChangedEventHandler(eventHandler: EventHandler<AudioOutputChangedEvent>) {}
        override fun getDefault(): AudioOutput = output
        override fun getFileAudioOutput(path: String): AudioOutput = output
        override val speakerAudioOutput: AudioOutput get() = output
        override fun getAudioInput(): AudioInput? = null
        /**
         * Auto-adjust on is what the low volume test relies on to see the volume raised.
         */
        override fun getAutoAdjustSystemVolume(): Boolean = true
    }

    /**
     * The handler is added before returning, so events from the very first startPlayback are
     * recorded.
     */
    private fun manager(output: AudioOutput): AudioOutputManager {
        val parts = Parts(output)
        val dispatcher = PrioritySoundDispatcherImpl(logger, FileLoaderImpl(), parts, parts, parts)
        val manager = AudioOutputManagerImpl(AudioSystemImpl(logger, contextProvider, AndroidMainThreadRunner()),
            dispatcher, eventManager, parts)
        manager.addPlaybackStateChangedEventHandler(object : EventHandler<PlaybackStateChangedEvent> {
            override fun handle(event: PlaybackStateChangedEvent) {
                events.add(event)
            }
        })
        return manager
    }

    @Test
    fun soundsPlayByPriorityAndStopMovesToTheNext() {
        val output = ManualOutput()
        val manager = manager(output)
        val first = byteArrayOf(1); val low = byteArrayOf(2); val high = byteArrayOf(3)
        // Nothing plays, so first starts at once; low and high wait. Lower numbers go first: after
        // first completes, high (0) starts before low (1), giving first, high, low. A queued sound
        // already counts for isPlaying(sound), and a later higher priority does not interrupt the
        // one playing.
        manager.startPlayback(first, 5, false)
        manager.startPlayback(low, 1, false)
        manager.startPlayback(high, 0, false)
        assertTrue(manager.isPlaying(low))

        output.complete()
        assertArrayEquals(high, output.started.last())
        manager.stopPlayback(high)
        assertArrayEquals(low, output.started.last())
        output.complete()
        assertEquals(listOf(first, high, low), output.started.toList())
        assertFalse(manager.isPlaying)
    }

    @Test
    fun loopCountPlaysThatManyTimesThenLoopCompleted() {
        val output = ManualOutput()
        val manager = manager(output)
        // The Int asks for three plays: before the n-th complete() n starts are seen, and the
        // third completion ends in LOOP_COMPLETED with loop 3 instead of a fourth start.
        manager.startPlayback(byteArrayOf(1), 0, 3)
        repeat(3) {
            assertEquals(it + 1, output.started.size)
            output.complete()
        }
        assertEquals(3, output.started.size)
        assertEquals(PlaybackState.LOOP_COMPLETED, events.last().state)
        assertEquals(3, events.last().loop)
        assertFalse(manager.isPlaying)
    }

    @Test
    fun fileOutputWritesAFileSoundLoadedFromItsFile() {
        val target = File.createTempFile("played", ".raw").apply { deleteOnExit() }
        val output = FileAudioOutput(logger).apply { path = target.path }
        val sound = wavFile(1000, 0.01)
        // The File overload loads the sound through FileLoaderImpl and the output writes its bytes
        // unchanged; one unlooped play gives PLAYING, COMPLETED, LOOP_COMPLETED in that order
        // before the checks run.
        manager(output).startPlayback(sound, 0, false)
        assertArrayEquals(sound.readBytes(), target.readBytes())
        assertEquals(listOf(PlaybackState.PLAYING, PlaybackState.COMPLETED, PlaybackState.LOOP_COMPLETED),
            events.map { it.state })
    }

    @Test
    fun trackPlayerPlaysAWavAtTheRateOfItsHeader() {
        val output = TrackPlayerAudioOutput(logger)
        // The 8000 given to wavFile is expected back as the AudioTrack's sample rate, so the
        // output configures its player from the header.
        manager(output).startPlayback(wavFile(1000, 0.1, 8000).readBytes(), 0, false)
        assertTrue(output.isPlaying)
        assertEquals(8000, output.player!!.sampleRate)
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, output.player!!.playState)
    }

    @Test
    fun lowVolumeIsRaisedWhilePlayingAndRestoredOnStop() {
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Playback should raise volume 1 to max × BROADCASTING_VOLUME_LEVEL / 100 in integer
        // arithmetic (a maximum of 15 and a level of 90 would give 13), and stopPlayback() should
        // restore the 1.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        val manager = manager(ManualOutput())
        manager.startPlayback(byteArrayOf(1), 0, false)
        assertEquals(max * AudioSystem.BROADCASTING_VOLUME_LEVEL / 100, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
        manager.stopPlayback()
        assertEquals(1, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun outputErrorReachesHandlersAsPlayingSoundException() {
        // Thirty zero bytes are no playable WAV; the failure must come back as a
        // PlayingSoundException in a state event, not escape startPlayback.
        manager(TrackPlayerAudioOutput(logger)).startPlayback(ByteArray(30), 0, false)
        assertTrue(events.last().error is PlayingSoundException)
    }

    @Test
    fun soundFileThatCannotBeLoadedIsReportedAndSkipped() {
        val output = ManualOutput()
        val manager = manager(output)
        val first = byteArrayOf(1); val next = byteArrayOf(2)
        manager.startPlayback(first, 0, false)
        // Queued at 1 behind first; when first completes the file cannot be loaded, an error event
        // is raised, and next (2) starts without another complete().
        manager.startPlayback(File("missing.wav"), 1, false)
        manager.startPlayback(next, 2, false)
        output.complete()
        assertEquals(listOf(first, next), output.started.toList())
        assertTrue(events.any { it.error is PlayingSoundException })
    }

    @Test
    fun equalPrioritiesPlayInQueueOrder() {
        val output = ManualOutput()
        val manager = manager(output)
        val sounds = List(4) { byteArrayOf(it.toByte()) }
        sounds.forEach { manager.startPlayback(it, 1, false) }
        repeat(3) { output.complete() }
        assertEquals(sounds, output.started.toList())
    }

    @Test
    fun volumeIsAdjustedOnlyBelowBroadcastLevelAndCheckedAgainstMinimum() {
        val system = AudioSystemImpl(logger, contextProvider, AndroidMainThreadRunner())
        val max = system.getMaxSystemVolume()
        // At 90 percent adjustSystemVolume changes nothing and returns -1; 60 percent passes
        // checkOutputLevels and one step less fails, so the minimum is inclusive (with a maximum
        // of 15, 9 passes and 8 fails); from below, adjust returns the 90 percent it set.
        system.setSystemVolume(max * 90 / 100)
        assertEquals(-1, system.adjustSystemVolume())
        system.setSystemVolume(max * 60 / 100)
        assertTrue(system.checkOutputLevels())
        system.setSystemVolume(max * 60 / 100 - 1)
        assertFalse(system.checkOutputLevels())
        assertEquals(max * 90 / 100, system.adjustSystemVolume())
    }
}
