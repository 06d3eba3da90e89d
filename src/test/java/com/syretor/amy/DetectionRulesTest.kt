/*
 * Checks detection rules and audio plumbing that run without Robolectric: the hit-count filter,
 * native return code mapping, byte-to-sample conversion in AudioData, the WAV file reader thread,
 * the audio input manager when its input is replaced, and the merging of signal configurations.
 * The reader tests start a FileRecorderThread and collect every buffer it hands out until its stop
 * listener releases a latch. The input-replacement test wires an event manager, an input provider,
 * input sources and the input manager by hand, then holds the first audio event so the first input
 * ends while a second input takes over.
 */
package com.syretor.amy

import com.syretor.amy.detector.impl.NofMFalsePositivesFilter
import com.syretor.amy.jni.NativeReturnCode
import com.syretor.amy.service.ConfigData
import com.syretor.audiomanagement.AudioSettings
import com.syretor.audiomanagement.impl.AudioInputManagerImpl
import com.syretor.audiomanagement.input.AudioBufferReadyListener
import com.syretor.audiomanagement.input.AudioData
import com.syretor.audiomanagement.input.AudioInput
import com.syretor.audiomanagement.input.AudioInputStoppedListener
import com.syretor.audiomanagement.input.FileAudioInput
import com.syretor.audiomanagement.input.events.AudioInputStoppedCause
import com.syretor.audiomanagement.input.events.AudioRecordedEvent
import com.syretor.audiomanagement.input.impl.AudioInputProviderImpl
import com.syretor.audiomanagement.input.impl.AudioInputSourcesImpl
import com.syretor.audiomanagement.input.impl.FileRecorderThread
import com.syretor.audiomanagement.output.AudioOutput
import com.syretor.eventmanager.ErrorLogger
import com.syretor.eventmanager.EventHandler
import com.syretor.eventmanager.impl.EventManagerImpl
import com.syretor.logging.impl.DataCollectorImpl
import com.syretor.logging.impl.DefaultPlatformLogger
import com.syretor.logging.impl.LoggerImpl
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class DetectionRulesTest {
    /**
     * One logger, made of the default platform logger and a data collector, is shared by the
     * reader threads and the input manager built in these tests.
     */
    private val logger = LoggerImpl(DefaultPlatformLogger(), DataCollectorImpl())

    @Test
    fun nOfMFilterNeedsEnoughHitsInItsWindowAndForgetsOnReset() {
        // Traced by the assertions: hit, hit passes on the second hit; after three misses a lone
        // hit fails, since the window no longer holds the earlier hits.
        val filter = NofMFalsePositivesFilter(4, 2)
        assertFalse(filter.isValid(true))
        assertTrue(filter.isValid(true))
        repeat(3) { filter.isValid(false) }
        assertFalse(filter.isValid(true)) // the first two hits left the window of four
        filter.reset()
        // The reset clears the history, so this hit counts as the first one again and fails like
        // the opening call.
        assertFalse(filter.isValid(true))
    }

    @Test
    fun nativeCodesMapNonNegativeToSuccessAndUnknownToUnknownError() {
        assertEquals(NativeReturnCode.SUCCESS, NativeReturnCode.fromCode(0))
        // Any non-negative code maps to SUCCESS, not only zero.
        assertEquals(NativeReturnCode.SUCCESS, NativeReturnCode.fromCode(7))
        assertEquals(NativeReturnCode.INVALID_CONFIGURATION, NativeReturnCode.fromCode(-7))
        // A negative code with no matching entry falls back to UNKNOWN_ERROR instead of failing.
        assertEquals(NativeReturnCode.UNKNOWN_ERROR, NativeReturnCode.fromCode(-99))
    }

    @Test
    fun audioDataReadsBigEndianShortsAndSwapsPairs() {
        // Five bytes give two shorts: the odd trailing 0x7f has no partner and is dropped from the
        // short array.
        val data = AudioData(byteArrayOf(0x12, 0x34, 0x80.toByte(), 0x01, 0x7f))
        assertArrayEquals(shortArrayOf(0x1234, 0x8001.toShort()), data.dataAsShortArray)
        // Each byte pair is swapped, and the unpaired last slot comes back as 0 while the array
        // keeps its length of five.
        assertArrayEquals(byteArrayOf(0x34, 0x12, 0x01, 0x80.toByte(), 0), data.dataAsBinaryInverted)
        // Null data yields an empty array, not an exception.
        assertEquals(0, AudioData(null).dataAsShortArray.size)
    }

    /** The two-sample chunks read from a WAV file, or from every WAV file of a folder. */
    private fun readChunks(path: String): List<ByteArray> {
        // Filled by the reader thread's buffer listener and read here only after the stop latch
        // has been released.
        val chunks = mutableListOf<ByteArray>()
        val done = CountDownLatch(1)
        // The stop listener is the only sign that reading has finished; its latch bounds the wait
        // below to five seconds.
        val thread = FileRecorderThread(logger, 2, 44100, false,
            path, false, object : AudioInputStoppedListener {
                override fun audioScanStopped(cause: AudioInputStoppedCause) = done.countDown()
            })
        // The listener is set before start so the first buffer is not missed.
        thread.audioBufferReadyListener = object : AudioBufferReadyListener {
            override fun audioScanned(audioSample: ByteArray?) {
                // A null buffer would throw here, on the reader thread.
                chunks.add(audioSample!!)
            }
        }
        thread.start()
        assertTrue(done.await(5, TimeUnit.SECONDS))
        return chunks
    }

    /**
     * The 44 filler bytes take the place of a WAV header; because the reader skips that length
     * without parsing it, only the sample bytes after it matter.
     */
    private fun wav(folder: File?, vararg samples: Byte) = File.createTempFile("samples", ".wav", folder)
        .apply { deleteOnExit(); writeBytes(ByteArray(44) { 0x55 } + samples) }

    @Test
    fun wavReaderSkipsTheHeaderAndSwapsEachSampleToBigEndian() {
        // The little-endian bytes 34 12 and 01 80 come back as the shorts 0x1234 and 0x8001, one
        // chunk for two samples.
        val chunks = readChunks(wav(null, 0x34, 0x12, 0x01, 0x80.toByte()).path)
        assertEquals(1, chunks.size)
        assertArrayEquals(shortArrayOf(0x1234, 0x8001.toShort()), AudioData(chunks[0]).dataAsShortArray)

        // a folder's files are each read once
        val folder = File.createTempFile("wavs", "").apply { delete(); mkdir(); deleteOnExit() }
        // The folder registered deleteOnExit before these files, and Java deletes in reverse order
        // of registration, so the files go first and the folder can then be removed.
        wav(folder, 1, 0, 2, 0); wav(folder, 3, 0, 4, 0)
        // Sorted because the order in which the folder's files are read is not fixed; four
        // distinct values with no repeats show each file was read once.
        val samples = readChunks(folder.path).flatMap { AudioData(it).dataAsShortArray.toList() }
        assertEquals(listOf<Short>(1, 2, 3, 4), samples.sorted())
    }

    @Test
    fun replacedInputThatEndsLeavesTheNewRecordingRunning() {
        // The executor runs each handler at once on the posting thread, so blocking in a handler
        // blocks the recording that posted the event.
        val events = EventManagerImpl({ it.run() }, object : ErrorLogger {
            override fun logError(errorMessage: String, exception: Exception) {}
        })
        val provider = AudioInputProviderImpl(events)
        // The microphone factory throws if called, so only file inputs can serve this test.
        val sources = AudioInputSourcesImpl(Callable<AudioInput> { error("no microphone") }, Callable { FileAudioInput(logger) }, logger)
        val manager = AudioInputManagerImpl(logger, events, provider, sources, object : AudioSettings {
            override fun getAudioInput(): AudioInput? = null
            override fun getAudioOutput(): AudioOutput? = null
            override fun getAutoAdjustSystemVolume() = false
        })
        // the first chunk is held, so the ended first input waits for it to be handled
        val held = CountDownLatch(1)
        // Counted down only after the replacement input has been set, keeping the first input's
        // chunk in the handler until then.
        val release = CountDownLatch(1)
        val chunks = AtomicInteger()
        manager.addAudioRecordedEventHandler(object : EventHandler<AudioRecordedEvent> {
            override fun handle(event: AudioRecordedEvent) {
                // Only the first event blocks; runCatching swallows an interrupt of the wait so
                // the count still goes up.
                if (held.count > 0) { held.countDown(); runCatching { release.await() } }
                chunks.incrementAndGet()
            }
        })
        // At 44100 Hz, 0.1 s is 4410 samples, so this input ends soon after it starts.
        provider.setAudioInput(sources.getFileAudioInput(wavFile(1000, 0.1).path)!!)
        // The handle returned by start is the one stop needs at the end.
        val handle = manager.start(1024, 44100)
        assertTrue(held.await(5, TimeUnit.SECONDS))
        // Leaves time for the first input to reach its end while its chunk is still held.
        Thread.sleep(300)

        provider.setAudioInput(sources.getFileAudioInput(wavFile(1000).path, true)!!)
        release.countDown()
        Thread.sleep(300)
        // Taken after the released handler has had time to finish, so growth seen afterwards comes
        // from the replacement input still recording.
        val before = chunks.get()
        Thread.sleep(300)
        assertTrue(chunks.get() > before)
        manager.stop(handle)
    }

    @Test
    fun signalConfiguratorMergesConfigsByTagWithoutRepeats() {
        // The repeated ("a", "x") appears once in the result, and addConfig appends "y" after the
        // existing "x".
        val configurator = SignalConfigurator(listOf(
            ConfigData("a", Date(), "x"), ConfigData("a", Date(), "x"), ConfigData("b", Date(), "z")))
            .addConfig("a", "y")
        assertEquals(mapOf("a" to listOf("x", "y"), "b" to listOf("z")), configurator.signalConfigs)
    }
}
