/*
 * Queues sounds, given as byte arrays or files, by priority and plays them one at a time through a
 * single AudioOutput. Every play overload wraps its input in a Sound and enqueues it; enqueue
 * starts playback only when no sound is current. The dispatcher registers itself as the output's
 * playback listener, so completion arrives in playbackStateChange, which re-queues looping sounds
 * or reports LOOP_COMPLETED and then starts the next one. The output is chosen from the provider,
 * then the settings, then the default source, and is chosen again when the provider signals a
 * change.
 */
package com.syretor.audiomanagement.output.impl

import com.syretor.audiomanagement.AudioSettings
import com.syretor.audiomanagement.Disposable
import com.syretor.audiomanagement.common.OnErrorListener
import com.syretor.audiomanagement.output.AudioOutput
import com.syretor.audiomanagement.output.AudioOutputProvider
import com.syretor.audiomanagement.output.AudioOutputSources
import com.syretor.audiomanagement.output.FileLoader
import com.syretor.audiomanagement.output.PlaybackState
import com.syretor.audiomanagement.output.PlaybackStateChangeListener
import com.syretor.audiomanagement.output.PrioritySoundDispatcher
import com.syretor.audiomanagement.output.PrioritySoundDispatcher.Companion.DEFAULT_PRIORITY
import com.syretor.audiomanagement.output.SoundPlaybackStateChangeListener
import com.syretor.audiomanagement.output.events.AudioOutputChangedEvent
import com.syretor.eventmanager.EventHandler
import com.syretor.logging.Logger
import java.io.File
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject

class PrioritySoundDispatcherImpl @Inject constructor(
    private val logger: Logger,
    private val fileLoader: FileLoader,
    private val settings: AudioSettings,
    private val audioOutputProvider: AudioOutputProvider,
    private val audioOutputSources: AudioOutputSources,
) : PrioritySoundDispatcher, PlaybackStateChangeListener {

    /**
     * Receives every state change of the current sound, and also LOOP_COMPLETED once that sound
     * will not be queued again.
     */
    private var playbackListener: SoundPlaybackStateChangeListener? = null
    /**
     * Null until resetAudioOutput first runs, which happens in playCurrent or on a change event.
     */
    private var audioOutput: AudioOutput? = null

    /**
     * Holds only waiting sounds, ordered by Sound.compareTo; the playing sound is polled out and
     * kept in current.
     */
    private val soundDataQueue = PriorityBlockingQueue<Sound>()

    /**
     * Null means idle, and that is the only state in which enqueue starts playback.
     */
    private var current: Sound? = null

    /**
     * Stored so each newly chosen output gets it attached, and so file-load failures in
     * playCurrent can report through it.
     */
    private var onAudioOutputErrorListener: OnErrorListener? = null;

    /**
     * Registered with the provider until dispose.
     */
    private val audioOutputChangedEventHandler = object : EventHandler<AudioOutputChangedEvent> {
        override fun handle(event: AudioOutputChangedEvent) {
            // Identity check: an event naming the output already in use changes nothing. Otherwise
            // the output is looked up again rather than taken from the event, and the current
            // sound is stopped on the old output without being restarted.
            if (event.newAudioOutput !== audioOutput) {
                resetAudioOutput()
            }
        }
    }

    init {
        // Stays registered until dispose removes it.
        audioOutputProvider.addAudioOutputChangedEventHandler(audioOutputChangedEventHandler)
    }

    /**
     * Takes the first non-null of the three sources.
     */
    private fun getConfiguredAudioOutput(): AudioOutput =
        audioOutputProvider.getAudioOutput() ?: settings.getAudioOutput() ?: audioOutputSources.getDefault()

    override fun isPlaying(): Boolean {
        return current != null
    }

    /**
     * Swaps outputs only when the configured one is a different instance. The old output's
     * listeners are cleared so its later callbacks no longer reach this dispatcher.
     */
    private fun resetAudioOutput() {
        val configuredAudioOutput = getConfiguredAudioOutput()

        if (configuredAudioOutput !== audioOutput) {

            if (audioOutput != null) {
                if (audioOutput!!.isPlaying) {
                    audioOutput!!.stop()
                }
                audioOutput!!.onErrorListener = null
                audioOutput!!.onPlaybackStateChangeListener = null
            }
            audioOutput = configuredAudioOutput
            audioOutput!!.onErrorListener = onAudioOutputErrorListener
            audioOutput!!.onPlaybackStateChangeListener = this
        }


    }

    override fun play(soundData: ByteArray) {
        play(soundData, DEFAULT_PRIORITY)
    }

    override fun play(soundData: ByteArray, priority: Int) {
        play(soundData, priority, loop = false)
    }

    override fun play(soundData: ByteArray, priority: Int, loop: Boolean) {
        // A plain loop flag passes loopCount 0, which onCurrentPlaybackCompleted treats as
        // repeating without end.
        play(soundData, priority, loop,0)
    }

    override fun play(soundData: ByteArray, priority: Int, loopCount: Int) {
        // A loop count always turns looping on; for example, play(data, 5, 3) plays the data three
        // times at priority 5.
        play(soundData, priority, true, loopCount)
    }

    private fun play(soundData: ByteArray, priority: Int, loop: Boolean, loopCount: Int) {
        val sound = createSound(soundData, priority, loop, loopCount)
        enqueue(sound)
    }

    private fun createSound(
        soundData: ByteArray, priority: Int, loop: Boolean, loopCount: Int
    ): Sound {
        return Sound(soundData, priority, loop, loopCount)
    }

    override fun play(soundFile: File) {
        play(soundFile, DEFAULT_PRIORITY)
    }

    override fun play(soundFile: File, priority: Int) {
        play(soundFile, priority, loop = false)
    }

    override fun play(soundFile: File, priority: Int, loop: Boolean) {
        play(soundFile, priority, loop,0)
    }

    override fun play(soundFile: File, priority: Int, loopCount: Int) {
        play(soundFile, priority, true, loopCount)
    }

    private fun play(soundFile: File, priority: Int, loop: Boolean, loopCount: Int) {
        val sound = createSound(soundFile, priority, loop, loopCount)
        enqueue(sound)
    }

    private fun createSound(
        soundFile: File,
        priority: Int,
        loop: Boolean,
        loopCount: Int,
    ): Sound {
        return Sound(soundFile, priority, loop, loopCount)
    }

    /**
     * The queue is unbounded, so offer succeeds. A sound with higher priority does not interrupt
     * the current one; it waits until that sound completes or is stopped.
     */
    @Synchronized
    private fun enqueue(sound: Sound) {
        logger.debug("Adding sound with ID " + sound.seqNum + " to playing queue, count of sounds in playing queue :" + soundDataQueue.size)
        if (soundDataQueue.offer(sound)) {
            if (current == null) {
                playNext()
            }
        }
    }

    @Synchronized
    private fun playNext() {
        // If the queue is empty, current becomes null and playCurrent does nothing, so the
        // dispatcher goes idle.
        pollNext()
        playCurrent()
    }

    private fun pollNext() {
        current = soundDataQueue.poll()
    }

    private fun playCurrent() {
        val sound = current
        if (sound != null) {
            logger.debug("Starting playing sound with ID " + sound.seqNum + ", count of sounds in playing queue :" + (soundDataQueue.size + 1))
            // Counts started passes: the first start sets currentLoop to 1, which the loop test in
            // onCurrentPlaybackCompleted relies on.
            sound.incrementLoop()
            audioOutput?.stop()
            // Ensures an output exists before the first play and picks up a changed configuration
            // before each sound.
            resetAudioOutput()
            if (sound.soundFile != null) {
                try {
                    audioOutput!!.soundData = fileLoader.load(sound.soundFile!!)
                } catch (e: Exception) {
                    logger.info(e.localizedMessage)
                    // A sound that cannot be loaded is reported and skipped, so the output does
                    // not replay the previous sound's data.
                    onAudioOutputErrorListener?.onError(e)
                    playNext()
                    return
                }
            } else {
                audioOutput!!.soundData = sound.soundData
            }
            audioOutput!!.start(false)
        }
    }

    override fun play(playList: List<ByteArray>) {
        play(playList, DEFAULT_PRIORITY)
    }

    override fun play(playList: List<ByteArray>, priority: Int) {
        play(playList, priority, loop = false)
    }

    override fun play(playList: List<ByteArray>, priority: Int, loop: Boolean) {
        play(playList, priority, loop,0)
    }

    override fun play(playList: List<ByteArray>, priority: Int, loopCount: Int) {
        play(playList, priority, true, loopCount)
    }

    /**
     * Each element becomes its own Sound with the same priority and loop settings. Rising seqNums
     * keep list order among equal priorities.
     */
    private fun play(playList: List<ByteArray>, priority: Int, loop: Boolean, loopCount: Int) {
        for (soundData in playList) {
            play(soundData, priority, loop, loopCount)
        }
    }

    @Synchronized
    override fun stop() {
        logger.debug("Stopping playing completely, count of sounds in queue :" + soundDataQueue.size)
        // Clearing the queue and nulling current leaves the dispatcher idle, so the next enqueue
        // starts at once.
        soundDataQueue.clear()
        stopCurrent()
        current = null
    }

    private fun stopCurrent() {
        audioOutput?.stop()
    }

    @Synchronized
    override fun stop(soundData: ByteArray) {
        if (current != null) {
            // Kotlin == on arrays compares references, so only the same array instance matches,
            // not equal contents.
            if (current!!.soundData == soundData) {
                logger.debug("Stopping playing sound with ID " + current!!.seqNum + ", count of sounds in playing queue :" + soundDataQueue.size)
                stopCurrent()
                playNext()
                return
            }
        }
        // Removes at most one queued entry per call, even if the same instance was queued several
        // times.
        dequeue(soundData)
    }

    @Synchronized
    override fun stop(audioFile: File) {
        if (current != null) {
            // Matches by File instance, so an equal File created separately does not match.
            if (current!!.soundFile === audioFile) {
                logger.debug("Stopping playing sound file with ID " + current!!.seqNum + ", count of sounds in playing queue :" + soundDataQueue.size)
                stopCurrent()
                playNext()
                return
            }
        }
        dequeue(audioFile)
    }

    @Synchronized
    private fun dequeue(audioFile: File) {
        val sound = find(audioFile)
        if (sound != null) {
            logger.debug("Removing sound file with ID " + sound.seqNum + " from playing queue, count of sounds in playing queue :" + soundDataQueue.size)
            // Sound does not override equals, so remove deletes exactly the instance that find
            // returned.
            if (soundDataQueue.remove(sound)) {
                logger.debug("Removed sound file with ID " + sound.seqNum)
            }
        }
    }

    @Synchronized
    private fun find(audioFile: File): Sound? {
        // The iterator of PriorityBlockingQueue is not in priority order, so when several entries
        // match, any one of them may be returned.
        for (sound in soundDataQueue) {
            if (sound.soundFile === audioFile) {
                return sound
            }
        }
        return null
    }

    @Synchronized
    private fun dequeue(soundData: ByteArray) {
        val sound = find(soundData)
        if (sound != null) {
            logger.debug("Removing sound with ID " + sound.seqNum + " from playing queue, count of sounds in playing queue :" + soundDataQueue.size)
            if (soundDataQueue.remove(sound)) {
                logger.debug("Removed sound with ID " + sound.seqNum)
            }
        }
    }

    @Synchronized
    private fun find(soundData: ByteArray): Sound? {
        for (sound in soundDataQueue) {
            if (sound.soundData == soundData) {
                return sound
            }
        }
        return null
    }

    @Synchronized
    override fun stop(playList: List<ByteArray>) {
        logger.debug("Stopping playing a sound list of " + playList.size + " sound, count of sounds in playing queue :" + soundDataQueue.size)

        // Playback advances once, after the loop, so that every listed entry is removed from the
        // queue before the next sound is polled and none of them can be started.
        var playNext = false

        for (soundData in playList) {

            if (current != null) {
                if (current!!.soundData == soundData) {
                    stopCurrent()
                    playNext = true
                    continue
                }
            }

            dequeue(soundData)
        }

        if (playNext) {
            playNext()
        }
    }

    /**
     * Counts a sound that is only waiting in the queue as playing, not just the current one.
     */
    override fun isPlaying(soundData: ByteArray): Boolean {
        if (isPlaying()) {
            if (current!!.soundData == soundData) {
                return true
            }
            return find(soundData) != null
        }
        return false
    }

    override fun isPlaying(audioFile: File): Boolean {
        if (isPlaying()) {
            if (current!!.soundFile === audioFile) {
                return true
            }
            return find(audioFile) != null
        }
        return false
    }

    override fun isPlaying(playList: List<ByteArray>): Boolean {
        if (!isPlaying()) {
            return false
        }
        for (soundData in playList) {
            // True as soon as any element of the list is current or queued.
            if (current?.soundData == soundData || find(soundData) != null) {
                return true
            }
        }
        return false
    }

    override fun setOnSoundPlaybackStateChangeListener(playbackListener: SoundPlaybackStateChangeListener) {
        // Holds a single listener; each call replaces the previous one.
        this.playbackListener = playbackListener
    }

    override fun setOnErrorListener(listener: OnErrorListener) {
        onAudioOutputErrorListener = listener;
        // Also applied to the present output, because resetAudioOutput attaches the listener only
        // when it switches outputs.
        audioOutput?.onErrorListener = listener;
    }


    override fun dispose() {
        // Removed first so that a change event cannot pick a new output while the dispatcher shuts
        // down.
        audioOutputProvider.removeAudioOutputChangedEventHandler(audioOutputChangedEventHandler)
        stop()
        if(audioOutput is Disposable) {
            (audioOutput as Disposable).dispose();
        }
    }

    /**
     * Exactly one of soundData and soundFile is set, depending on which constructor ran;
     * playCurrent branches on soundFile being non-null.
     */
    private class Sound : Comparable<Sound> {

        companion object {
            /**
             * Shared by every Sound in the process, so seqNums rise in order of creation across
             * all dispatchers.
             */
            internal val seq: AtomicLong = AtomicLong(0)
        }

        internal var soundData: ByteArray? = null
        internal var soundFile: File? = null

        internal val priority: Int
        val isLoop: Boolean
        internal val loopCount: Int
        /**
         * Assigned once at construction, so a re-queued looping sound keeps its place ahead of
         * sounds of equal priority that were queued later.
         */
        internal val seqNum: Long = seq.getAndIncrement()

        internal var currentLoop = 0
            private set

        constructor(soundData: ByteArray, priority: Int, loop: Boolean, loopCount: Int) {
            this.soundData = soundData
            this.priority = priority
            isLoop = loop
            this.loopCount = loopCount
        }

        constructor(soundFile: File, priority: Int, loop: Boolean, loopCount: Int) {
            this.soundFile = soundFile
            this.priority = priority
            isLoop = loop
            this.loopCount = loopCount
        }

        internal fun incrementLoop(): Int {
            return ++currentLoop
        }

        // Lower priority values come first; equal priorities keep insertion order.
        override fun compareTo(other: Sound): Int {
            // For example, priority 1 sorts before 2; with both at priority 3, seqNum 4 sorts
            // before 7.
            val res: Int = priority.compareTo(other.priority)
            return if (res == 0) {
                seqNum.compareTo(other.seqNum)
            } else res
        }
    }

    override fun playbackStateChange(state: PlaybackState) {
        // Runs under the same lock as enqueue and stop, so queue and current change in one step.
        // Callbacks that arrive while current is null, such as after stop, are ignored.
        synchronized(this) {
            val sound = current
            if (sound != null) {
                logger.debug("Sound with ID " + sound.seqNum + " changed state to " + state.toString() + ", count of sounds in playing queue :" + soundDataQueue.size)
                if (playbackListener != null) {
                    playbackListener!!.playbackStateChange(sound.soundData, sound.soundFile, state, sound.currentLoop)
                }
                if (state == PlaybackState.COMPLETED) {
                    onCurrentPlaybackCompleted()
                }
            }
        }
    }

    private fun onCurrentPlaybackCompleted() {
        val sound = current
        // The next sound is polled before the finished one is re-queued, so any sound already
        // waiting plays before a looping sound repeats.
        pollNext()

        if (sound != null) {
            logger.debug("Sound with ID " + sound.seqNum + " playing completed, count of sounds in playing queue :" + soundDataQueue.size)

            // loopCount 0 repeats without end. With loopCount 3, the test passes after passes 1
            // and 2, fails after pass 3, and the sound plays three times.
            if (sound.isLoop && (sound.loopCount == 0 || (sound.loopCount > sound.currentLoop))) {
                logger.debug("Adding again sound with ID " + sound.seqNum + " to playing queue, count of sounds in playing queue :" + soundDataQueue.size)
                // The re-queued Sound keeps its original seqNum, so it sorts ahead of sounds of
                // the same priority that were queued after it first. It is started by the
                // playCurrent below, once.
                soundDataQueue.offer(sound)
                // If the queue was empty, current is still null, so the re-queued sound is polled
                // here to keep a lone looping sound going.
                if (current == null) pollNext()
            } else {
                logger.debug("Sound with ID " + sound.seqNum + " changed state to " + PlaybackState.LOOP_COMPLETED.toString() + ", count of sounds in playing queue :" + soundDataQueue.size)
                if (playbackListener != null) {
                    // Non-looping sounds reach this branch too, so every finished sound reports
                    // LOOP_COMPLETED after its last COMPLETED.
                    playbackListener!!.playbackStateChange(sound.soundData, sound.soundFile, PlaybackState.LOOP_COMPLETED, sound.currentLoop)
                }
            }
        }
        // Starts whatever is now current; when current is null this does nothing and the
        // dispatcher stays idle.
        playCurrent()
    }
}
