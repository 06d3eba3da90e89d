/*
 * Records mono 16-bit PCM from the Android microphone and hands it on in fixed-size chunks.
 * initialize raises the thread priority, picks a frame size and internal buffer size through
 * getBufferSize, and builds the AudioRecord; startRecorder must then run before any read. Each
 * readAudioData call reads up to frameSize samples into audioData, copies them into sample, and
 * whenever sample holds chunkSize values submits a big-endian byte copy to the executor. The
 * returned fill index has to be passed into the next call so a chunk can span several reads.
 */
package com.syretor.audiomanagement

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import com.syretor.audiomanagement.context.ContextProvider
import com.syretor.audiomanagement.input.AudioDataContainer
import com.syretor.audiomanagement.input.exceptions.MicNotAvailableException
import com.syretor.audiomanagement.input.impl.RecorderThreadBase
import com.syretor.logging.Logger
import java.util.Locale

class AndroidRecorderThread(logger: Logger, chunkSize: Int, sampleRate: Int, multiThread: Boolean, private val contextProvider: ContextProvider)
    : RecorderThreadBase(logger, chunkSize, sampleRate, multiThread){

    private var record: AudioRecord?= null

    private val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
    private val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
    private var frameSize = 1024
    private var sample: ShortArray? = null
    private var audioData: ShortArray? = null
    private var nothingRecordedCounter = 0

    /**
     * Changes frameSize as a side effect and only adapts values of 960 or 1024. For example, a
     * minimum buffer of 1280 with frameSize 1024 halves frameSize to 512 and returns 6144, while a
     * minimum of 8192 doubles frameSize to 2048 and returns 8192 unchanged.
     */
    private fun getBufferSize(): Int {
        var minInternalBufferSize = AudioRecord.getMinBufferSize(sampleRate, CHANNEL_CONFIG, AUDIO_FORMAT)

        if (minInternalBufferSize <= 4096) {
            // Small internal buffers: adapt the frame size and use a fixed buffer size
            if ((minInternalBufferSize == 4096 || minInternalBufferSize == 640) && frameSize == 960) {
                frameSize = 320
            } else if (minInternalBufferSize == 640 && frameSize == 1024) {
                frameSize = 160
            } else if (minInternalBufferSize <= 2048 && frameSize == 1024) {
                frameSize /= 2
            }
            minInternalBufferSize = 6144
        } else {
            if (frameSize == 960) {
                frameSize = 320
            }
            if (frameSize == 1024) {
                frameSize *= 2
            }
        }
        return minInternalBufferSize
    }

    @Throws(InstantiationException::class)
    protected override fun initialize() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)

        // Reset before getBufferSize, which only adapts 960 or 1024, so a repeated initialize does
        // not start from an already adapted value.
        frameSize = 1024

        try {
            val bufferSize = getBufferSize()
            record = getAudioRecord(bufferSize)
            if(record == null || record!!.state != AudioRecord.STATE_INITIALIZED)
                throw InstantiationException("Probably it means that the current device does not support the initialization parameters.")
        }catch (exception: Exception){
            throw InstantiationException(exception.message)
        }

        // audioData gets eight times frameSize shorts, e.g. 4096 for a frame of 512, so one read
        // of frameSize samples always fits.
        val realFrameSize = frameSize shl 1
        val tmpBufferLength = realFrameSize shl 2

        audioData = ShortArray(tmpBufferLength)
        sample = ShortArray(chunkSize)
    }

    protected override fun startRecorder() {
        record!!.startRecording()
        logger.debug("frame_size = $frameSize")
    }

    override fun readAudioData(index: Int): Int {
        var counterLocal = index
        // AudioRecord.read returns the count of shorts read or a negative error code; zero and
        // negative results both take the empty-read branch.
        val numberOfReadFrames = record!!.read(audioData!!, 0, frameSize)
        if (numberOfReadFrames > 0) {
            nothingRecordedCounter = 0
            for (item in 0 until numberOfReadFrames) {

                sample!![counterLocal++] = audioData!![item]

                // The same sample array is refilled right after submission, so the new byte array
                // from getBinarySample is what keeps the submitted chunk from changing.
                if (counterLocal == chunkSize) {
                    executor.submit(AudioDataContainer(getBinarySample(sample!!), chunkSize * 2, audioBufferReadyListener))
                    // Reset the counter
                    counterLocal = 0
                }
            }
        } else {
            nothingRecordedCounter++
            if (nothingRecordedCounter >= RECORDING_RETRY_COUNT) {
                nothingRecordedCounter = 0
                // Raising the error event
                if(onErrorListener != null)
                    onErrorListener!!.onError(MicNotAvailableException())
            }
            Thread.sleep(50) // Give it a break to avoid high CPU usage
        }
        return counterLocal
    }

    protected override fun releaseRecorder() {
        record?.release()
    }

    companion object {
        var RECORDING_RETRY_COUNT = 10
            private set
    }

    protected fun getAudioRecord(bufferSize: Int): AudioRecord? {
        // UNPROCESSED is chosen only on Android N or later when the audio manager reports the
        // property as "true" in any letter case; otherwise VOICE_RECOGNITION stays.
        var targetAudioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION
        // From Android N onwards the AudioSource 'UNPROCESSED' is used if it's supported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val context: Context? = contextProvider.getContext()
            val am: AudioManager? = context!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
            val value = am!!.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED)
            if (value != null && value.length > 0) {
                targetAudioSource = if (value.toLowerCase(Locale.getDefault()) == "true")
                    MediaRecorder.AudioSource.UNPROCESSED
                else
                    MediaRecorder.AudioSource.VOICE_RECOGNITION
            }
        }
        return AudioRecord(targetAudioSource, sampleRate, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize)
    }

    /**
     * Writes each sample high byte first, e.g. 0x1234 becomes 0x12 then 0x34, so chunkSize samples
     * yield the chunkSize * 2 bytes passed to AudioDataContainer.
     */
    private fun getBinarySample(sample: ShortArray): ByteArray {

        val result = ByteArray(2 * sample.size)

        for (i in sample.indices) {
            result[i shl 1] = (sample[i].toInt() shr 8 and 0xFF ).toByte()
            result[(i shl 1) + 1] = (sample[i].toInt() and 0xFF).toByte()
        }

        return result
    }

}
