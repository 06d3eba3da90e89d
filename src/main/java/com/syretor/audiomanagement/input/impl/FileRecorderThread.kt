/*
 * Plays WAV audio from disk as if it were a live recording. initialize chooses one file, or every
 * .wav file in a directory. The base-class loop then calls readAudioData, which swaps byte pairs
 * into sample and submits each full chunk to the executor. At end of file, resetRandomAccessFile
 * moves on to the next file, loops, or ends through onReadCompleted. dataContainerCount is shared
 * with the executor threads, which count submitted chunks down as they finish.
 */
package com.syretor.audiomanagement.input.impl

import com.syretor.audiomanagement.input.AudioDataContainer
import com.syretor.audiomanagement.input.AudioInputStoppedListener
import com.syretor.audiomanagement.input.InputState
import com.syretor.audiomanagement.input.events.AudioInputStoppedCause
import com.syretor.logging.Logger

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicInteger

internal class FileRecorderThread(
    logger: Logger,
    chunkSize: Int,
    sampleRate: Int,
    multiThread: Boolean,
    var path: String,
    private val loopOverFiles: Boolean,
    private val audioInputStoppedListener: AudioInputStoppedListener?
): RecorderThreadBase(logger, chunkSize, sampleRate, multiThread) {
    private var randomAccessFile: RandomAccessFile? = null
    private var fileNames: Array<String>? = null
    private var nextFileIndex = 0

    private val frameSize = 1024
    /**
     * Counts chunks that were submitted but have not finished yet. The reading thread increments
     * it, and each container's finish callback decrements it on an executor thread.
     */
    private val dataContainerCount = AtomicInteger(0)

    private var audioData = ByteArray(frameSize)
    /**
     * Holds chunkSize 16-bit samples. It fills across several readAudioData calls, because each
     * call returns its write position.
     */
    var sample: ByteArray = ByteArray(chunkSize * 2)

    override fun initialize() {
        val f = File(path)
        // Each directory entry ending in ".wav" (case-sensitive) is used, in listFiles order. Any
        // other path is the single file. An unreadable file makes the RandomAccessFile constructor
        // throw, and run passes that to onErrorListener.
        fileNames = if(f.isDirectory) {
            val files = f.listFiles { _, name -> name.endsWith(".wav") }
            Array(files.size) { "" }.apply {
                for (i in indices) {
                    this[i] = files[i].path
                }
            }
        } else {
            arrayOf(path)
        }

        nextFileIndex = 0
        // Because randomAccessFile is still null, this opens the first file and advances
        // nextFileIndex.
        resetRandomAccessFile()
    }

    override fun startRecorder() {
        dataContainerCount.set(0)
    }

    override fun readAudioData(index: Int): Int {
        // Returns -1 at end of file, which takes the else branch. index is the write position
        // carried over from the previous call.
        val bytesRead = randomAccessFile!!.read(audioData, 0, frameSize)
        var j = index
        if (bytesRead > 0) {
            for (i in 0 until bytesRead) {
                // Swap the two bytes of each 16-bit sample
                if (j % 2 == 1) {
                    // Example: bytes A, B arrive. A is written at even j, then at odd j+1 A moves
                    // up and B takes its old place, giving B, A. A pair split across two reads
                    // still swaps, since the even byte stays in sample between calls.
                    sample[j] = sample[j - 1]
                    sample[j - 1] = audioData[i]
                }
                else{
                    sample[j] = audioData[i]
                }
                j++
                if(j == chunkSize * 2){
                    // Wait while too many chunks are still being processed
                    while(dataContainerCount.get() > MAX_PROCESSING_THREADS && getRecordingState() != InputState.STOPPED)
                        sleep(10)

                    // Counted before submit, so the wait above and onReadCompleted treat the chunk
                    // as pending from the moment it is queued.
                    dataContainerCount.incrementAndGet()
                    // The container gets sample itself, and reading then refills the same array
                    // from position 0.
                    executor.submit(
                        AudioDataContainer(sample, chunkSize * 2, audioBufferReadyListener, object : AudioDataContainer.DataContainerFinishListener {
                            override fun onDataContainerFinish(audioDataContainer: AudioDataContainer) {
                                dataContainerCount.decrementAndGet()
                            }
                        }))

                    j = 0
                }
            }
        }
        else{
            // j is returned unchanged, so a partly filled chunk continues with bytes from the next
            // file or from the start of this one.
            resetRandomAccessFile()
        }
        return j
    }

    override fun releaseRecorder() {
        // Runs from run's finally block, so an IOException is logged and not thrown.
        randomAccessFile?.let {
            try {
                it.close()
            } catch (e: IOException) {
                logger.error("Error closing random access file in FileRecorder", e)
                logger.info(e.localizedMessage)
            }
        }
    }

    private fun resetRandomAccessFile(){
        if(fileNames!!.isNotEmpty()) {
            if (randomAccessFile == null) {
                randomAccessFile = RandomAccessFile(fileNames!![0], "r")
            } else {
                // A single file loops by seeking to its start; several files are read in turn, and
                // after the last one reading starts again at the first or, without looping, ends.
                if (fileNames!!.size == 1) {
                    if (loopOverFiles) {
                        randomAccessFile!!.seek(0)
                    } else {
                        onReadCompleted()
                    }
                } else if (nextFileIndex != 0 || loopOverFiles) {
                    randomAccessFile!!.close()
                    randomAccessFile = RandomAccessFile(fileNames!![nextFileIndex], "r")
                } else {
                    onReadCompleted()
                }
            }

            // Skip the 44-byte WAV header
            randomAccessFile?.apply {
                // A file of 44 bytes or less is read from position 0.
                if(length() > 44){
                    seek(44)
                }
            }
            // Example with three files: initialize opens file 0 and sets the index to 1. The next
            // two ends of file open files 1 and 2, leaving the index at 0. Without looping, the
            // third end of file calls onReadCompleted.
            nextFileIndex = (nextFileIndex + 1) % fileNames!!.size
        }
    }

    private fun onReadCompleted(){
        // Rechecks every 20 ms until all submitted chunks report finishing. An external stop ends
        // the wait early.
        while (dataContainerCount.get() > 0 && getRecordingState() != InputState.STOPPED) {
            try {
                sleep(20)
            } catch (e: InterruptedException) {
                logger.info(e.localizedMessage)
                // Restores the interrupt flag that sleep cleared.
                currentThread().interrupt()
            }
        }
        // Reported before the state turns STOPPED; that state then ends the loop in run.
        audioInputStoppedListener?.audioScanStopped(AudioInputStoppedCause.INPUT_READ_COMPLETED)
        setRecordingState(InputState.STOPPED)
    }
}
