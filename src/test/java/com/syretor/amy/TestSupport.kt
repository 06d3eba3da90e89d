package com.syretor.amy

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

/**
 * Runs the main looper until the condition holds, failing after the timeout.
 */
fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs tasks posted to the main looper before each check, so events delivered there are
        // seen.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The condition is always checked at least once, even with a zero timeout.
        if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}

/**
 * A mono 16-bit 44.1 kHz WAV file of a 1 kHz tone at the given amplitude (0 for silence).
 */
fun wavFile(amplitude: Int, seconds: Double = 1.0, rate: Int = 44100): File {
    // For example, 1 s at 44100 Hz gives 44100 samples, 88200 data bytes and an 88244-byte file.
    val samples = (seconds * rate).toInt()
    val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    // The RIFF size is 36 plus the data bytes, followed by a 16-byte fmt chunk for PCM, mono, byte
    // rate rate*2, block align 2 and 16 bits.
    buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(samples * 2)
    // Amplitudes over 32767 wrap when narrowed to Short.
    for (i in 0 until samples) buffer.putShort((amplitude * sin(2 * Math.PI * 1000 * i / rate)).toInt().toShort())
    return File.createTempFile("tone", ".wav").apply { deleteOnExit(); writeBytes(buffer.array()) }
}

fun <T : android.view.View> android.app.Activity.view(id: Int): T = findViewById<T>(id)!!
