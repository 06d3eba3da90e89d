/*
 * Pauses audio input while the device lies still and resumes it on movement, judged from the
 * accelerometer. start registers a sensor listener and starts audio input; each reading is
 * low-pass filtered, reduced to a magnitude and averaged over ten slots. An average near 9.8
 * schedules a pause five seconds later if input is STARTED, and any other reading cancels that
 * pause and resumes a PAUSED input. The listener, the timer thread and stop share the timer field
 * under this instance's lock.
 */
package com.syretor.amy.media.impl

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.syretor.amy.media.InputAlgorithm
import com.syretor.audiomanagement.AudioInputManager
import com.syretor.audiomanagement.context.ContextProvider
import com.syretor.audiomanagement.input.InputState
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import kotlin.math.sqrt

class MovementProfileInputAlgorithm(
    private val audioInputManager: AudioInputManager,
    private val contextProvider: ContextProvider
) : InputAlgorithm {


    /**
     * The averaged magnitude must lie strictly within 0.75 of 9.8 to count as still: an average of
     * 9.5 gives 0.3 and is still, while 10.8 gives 1.0 and counts as movement.
     */
    private val ACCELEROMETER_THRESHOLD = 0.75

    private val ACCELEROMETER_ROLLING_SIZE = 10
    private val DELAY_BEFORE_PAUSE = 5000L //ms

    private val sensorManager: SensorManager
    private val sensorAcceleration: Sensor?
    private var chunkSize: Int = 0
    private var sampleRate: Int = 0
    private val rollingAverage: RollingAverage
    private var inputHandle: Int? = null

    init {
        // A null context or service makes this cast throw, so construction needs a context.
        sensorManager =
            contextProvider.getContext()?.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorAcceleration = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        rollingAverage = RollingAverage(ACCELEROMETER_ROLLING_SIZE)
    }

    override fun start(chunkSize: Int, sampleRate: Int) {
        this.chunkSize = chunkSize
        this.sampleRate = sampleRate

        sensorManager.registerListener(sensorEventListener, sensorAcceleration, SensorManager.SENSOR_DELAY_NORMAL)
        // The handle is kept so stop can end this capture.
        inputHandle = audioInputManager.start(chunkSize, sampleRate)
    }

    /**
     * Takes the same lock as the listener and the pause task, so a pause cannot fire partway
     * through stopping.
     */
    @Synchronized
    override fun stop() {
        sensorManager.unregisterListener(sensorEventListener)
        timer?.cancel()
        timer = null;
        inputHandle?.let {
            // Negative handles are skipped, and so is the null handle left when stop runs before
            // start.
            if(it >= 0) {
                audioInputManager.stop(it)
            }
        }
    }

    override val state: InputState
        get() = audioInputManager.state

    var timer: Timer? = null

    private var filtered_acceleration = DoubleArray(3)

    private val sensorEventListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            if (event.values == null) return;

            // With alpha 0.8 each axis moves 80% of the way to the new reading: from 0, a steady
            // 9.8 gives 7.84 and then 9.408.
            filtered_acceleration = lowPass(0.8, event.values, filtered_acceleration)

            val movement = sqrt(
                filtered_acceleration[0] * filtered_acceleration[0] +
                        filtered_acceleration[1] * filtered_acceleration[1] +
                        filtered_acceleration[2] * filtered_acceleration[2]
            )
            rollingAverage.add(movement);

            val diff = abs(9.8 - rollingAverage.average)
            // A difference of almost exactly zero is not treated as still. The timer is set and
            // cleared under the algorithm's lock, which stop() and the pause task share.
            synchronized(this@MovementProfileInputAlgorithm) {
                if (diff > 1e-6 && diff < ACCELEROMETER_THRESHOLD) {
                    // Close to gravity alone: pause audio input after a delay
                    if (timer == null && state==InputState.STARTED) {
                        // A new Timer each time, since a cancelled Timer cannot schedule again.
                        val pauseTimer = Timer()
                        timer = pauseTimer
                        // The timer runs on its own thread and clears itself before pausing, so the
                        // next still reading can schedule it again. A pause already dropped by
                        // stop() or by movement does nothing.
                        pauseTimer.schedule(object : TimerTask() {
                            override fun run() {
                                synchronized(this@MovementProfileInputAlgorithm) {
                                    if (timer !== pauseTimer) return
                                    pauseTimer.cancel()
                                    timer = null
                                    audioInputManager.pause()
                                }
                            }
                        }, DELAY_BEFORE_PAUSE)
                    }
                } else {
                    // Any movement cancels a pending pause, and resumes audio when paused.
                    if (timer != null) {
                        timer!!.cancel();
                        timer = null;
                    }
                    // Resume is called only from PAUSED; a STOPPED input stays stopped.
                    if(state==InputState.PAUSED) {
                        audioInputManager.resume()
                    }
                }
            }

        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    /**
     * Filters in place and returns the same array; output needs at least as many entries as input,
     * here three.
     */
    internal fun lowPass(alpha: Double, input: FloatArray, output: DoubleArray): DoubleArray {
        for (i in 0 until input.size) {
            output[i] = output[i] + alpha * (input[i] - output[i])
        }
        return output
    }

    /**
     * Circular buffer with a running total, so add and average each take constant time.
     */
    class RollingAverage(private val size: Int) {
        private val samples: DoubleArray
        private var index = 0
        private var total = 0.0

        init {
            this.samples = DoubleArray(size)

        }

        fun add(x: Double) {
            // The overwritten value leaves the total before the new one enters; with size 10 the
            // eleventh add replaces the first.
            total -= samples[index]
            samples[index] = x
            total += x
            index++
            if (index == size) {
                index = 0
            }
        }

        /**
         * Always divides by size, so empty slots pull the average down at first: a single reading
         * of 7.84 averages 0.784 and reads as movement.
         */
        val average: Double
            get() = total / size

    }

}
