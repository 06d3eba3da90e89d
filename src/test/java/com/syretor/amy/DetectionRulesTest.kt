package com.syretor.amy

import com.syretor.amy.detector.impl.NofMFalsePositivesFilter
import com.syretor.amy.jni.NativeReturnCode
import com.syretor.amy.service.ConfigData
import com.syretor.audiomanagement.input.AudioBufferReadyListener
import com.syretor.audiomanagement.input.AudioData
import com.syretor.audiomanagement.input.AudioInputStoppedListener
import com.syretor.audiomanagement.input.events.AudioInputStoppedCause
import com.syretor.audiomanagement.input.impl.FileRecorderThread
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
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class DetectionRulesTest {

    @Test
    fun nOfMFilterNeedsEnoughHitsInItsWindowAndForgetsOnReset() {
        val filter = NofMFalsePositivesFilter(4, 2)
        assertFalse(filter.isValid(true))
        assertTrue(filter.isValid(true))
        repeat(3) { filter.isValid(false) }
        assertFalse(filter.isValid(true)) // the first two hits left the window of four
        filter.reset()
        assertFalse(filter.isValid(true))
    }

    @Test
    fun nativeCodesMapNonNegativeToSuccessAndUnknownToUnknownError() {
        assertEquals(NativeReturnCode.SUCCESS, NativeReturnCode.fromCode(0))
        assertEquals(NativeReturnCode.SUCCESS, NativeReturnCode.fromCode(7))
        assertEquals(NativeReturnCode.INVALID_CONFIGURATION, NativeReturnCode.fromCode(-7))
        assertEquals(NativeReturnCode.UNKNOWN_ERROR, NativeReturnCode.fromCode(-99))
    }

    @Test
    fun audioDataReadsBigEndianShortsAndSwapsPairs() {
        val data = AudioData(byteArrayOf(0x12, 0x34, 0x80.toByte(), 0x01, 0x7f))
        assertArrayEquals(shortArrayOf(0x1234, 0x8001.toShort()), data.dataAsShortArray)
        assertArrayEquals(byteArrayOf(0x34, 0x12, 0x01, 0x80.toByte(), 0), data.dataAsBinaryInverted)
        assertEquals(0, AudioData(null).dataAsShortArray.size)
    }

    @Test
    fun wavReaderSkipsTheHeaderAndSwapsEachSampleToBigEndian() {
        val wav = File.createTempFile("samples", ".wav").apply { deleteOnExit() }
        wav.writeBytes(ByteArray(44) { 0x55 } + byteArrayOf(0x34, 0x12, 0x01, 0x80.toByte()))
        val chunks = mutableListOf<ByteArray>()
        val done = CountDownLatch(1)
        val thread = FileRecorderThread(LoggerImpl(DefaultPlatformLogger(), DataCollectorImpl()), 2, 44100, false,
            wav.path, false, object : AudioInputStoppedListener {
                override fun audioScanStopped(cause: AudioInputStoppedCause) = done.countDown()
            })
        thread.audioBufferReadyListener = object : AudioBufferReadyListener {
            override fun audioScanned(audioSample: ByteArray?) {
                chunks.add(audioSample!!)
            }
        }
        thread.start()
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals(1, chunks.size)
        assertArrayEquals(shortArrayOf(0x1234, 0x8001.toShort()), AudioData(chunks[0]).dataAsShortArray)
    }

    @Test
    fun signalConfiguratorMergesConfigsByTagWithoutRepeats() {
        val configurator = SignalConfigurator(listOf(
            ConfigData("a", Date(), "x"), ConfigData("a", Date(), "x"), ConfigData("b", Date(), "z")))
            .addConfig("a", "y")
        assertEquals(mapOf("a" to listOf("x", "y"), "b" to listOf("z")), configurator.signalConfigs)
    }
}
