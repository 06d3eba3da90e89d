/*
 * Plays sound data, files and playlists through a priority sound dispatcher, and passes the
 * dispatcher's errors and playback state changes on as events through a shared event manager.
 * Every startPlayback may first raise the system volume, when the auto-adjust setting is on and
 * the output level check fails, and it remembers the volume before and after. Stopping restores
 * the earlier volume only if the live volume still equals the one that was set, then forgets both
 * values. Playback-state and audio-input-stopped handlers are added and removed directly on the
 * event manager.
 */
package com.syretor.audiomanagement.impl

import com.syretor.audiomanagement.AudioOutputManager
import com.syretor.audiomanagement.AudioSettings
import com.syretor.audiomanagement.common.AudioSystem
import com.syretor.audiomanagement.common.OnErrorListener
import com.syretor.audiomanagement.input.events.AudioInputStoppedEvent
import com.syretor.audiomanagement.output.PlaybackState
import com.syretor.audiomanagement.output.PrioritySoundDispatcher
import com.syretor.audiomanagement.output.SoundPlaybackStateChangeListener
import com.syretor.audiomanagement.output.events.PlaybackStateChangedEvent
import com.syretor.audiomanagement.output.exceptions.PlayingSoundException
import com.syretor.eventmanager.EventHandler
import com.syretor.eventmanager.EventManager

import java.io.File

import javax.inject.Inject

class AudioOutputManagerImpl @Inject constructor(
    private val audioSystem: AudioSystem,
    private val soundDispatcher: PrioritySoundDispatcher,
    private val eventManager: EventManager,
    private val settings: AudioSettings
) : AudioOutputManager {
    /**
     * Volume read just before an automatic adjustment; -1 means no adjustment is recorded. It is
     * set and cleared together with lastVolumeSet.
     */
    private var systemVolume: Int = -1
    /**
     * Volume returned by adjustSystemVolume, compared later with the live volume to tell whether
     * the user has changed it since.
     */
    private var lastVolumeSet: Int = -1

    /**
     * Hooks up the dispatcher once at construction, so events flow before the first playback.
     * Inside each anonymous object, this is the listener object, and it becomes the event's
     * source.
     */
    init {
        soundDispatcher.setOnErrorListener(object : OnErrorListener {
            override fun onError(cause: Exception) {
                // Errors are wrapped in PlayingSoundException and reported as a playback state
                // event rather than thrown.
                eventManager.trigger(PlaybackStateChangedEvent(this, PlayingSoundException(cause)))
            }
        })
        soundDispatcher.setOnSoundPlaybackStateChangeListener(object :
            SoundPlaybackStateChangeListener {
            override fun playbackStateChange(
                soundData: ByteArray?,
                audioFile: File?,
                state: PlaybackState,
                loop: Int
            ) {
                eventManager.trigger(
                    PlaybackStateChangedEvent(this, soundData, audioFile, state, loop)
                )
            }
        })
    }

    override fun startPlayback(soundData: ByteArray, loop: Boolean) {
        checkAndAdjustVolume()
        soundDispatcher.play(soundData, PrioritySoundDispatcher.DEFAULT_PRIORITY, loop)
    }

    /**
     * Does nothing when auto-adjust is off or the levels pass. Each call that does adjust
     * overwrites both fields with the volume read at that moment.
     */
    private fun checkAndAdjustVolume() {
        if (settings.getAutoAdjustSystemVolume() && !audioSystem.checkOutputLevels()) {
            systemVolume = audioSystem.getCurrentSystemVolume()
            lastVolumeSet = audioSystem.adjustSystemVolume()
        }
    }


    /**
     * Overloads without a loop flag loop by default.
     */
    override fun startPlayback(soundData: ByteArray) {
        startPlayback(soundData, true)
    }

    /**
     * Priority-only overloads call the dispatcher's two-argument play, so looping is left to the
     * dispatcher.
     */
    override fun startPlayback(soundData: ByteArray, priority: Int) {
        checkAndAdjustVolume()
        soundDispatcher.play(soundData, priority)
    }

    override fun startPlayback(soundData: ByteArray, priority: Int, loop: Boolean) {
        checkAndAdjustVolume()
        soundDispatcher.play(soundData, priority, loop)
    }

    override fun startPlayback(soundData: ByteArray, priority: Int, loopCount: Int) {
        checkAndAdjustVolume()
        soundDispatcher.play(soundData, priority, loopCount)
    }

    override fun startPlayback(soundFile: File, loop: Boolean) {
        checkAndAdjustVolume()
        soundDispatcher.play(soundFile, PrioritySoundDispatcher.DEFAULT_PRIORITY, loop)
    }

    /**
     * Uses the same looping default as the byte-array overload.
     */
    override fun startPlayback(soundFile: File) {
        startPlayback(soundFile, true)
    }


    override fun startPlayback(soundFile: File, priority: Int) {
        checkAndAdjustVolume()
        soundDispatcher.play(soundFile, priority)
    }

    override fun startPlayback(soundFile: File, priority: Int, loop: Boolean) {
        checkAndAdjustVolume()
        soundDispatcher.play(soundFile, priority, loop)
    }

    override fun startPlayback(soundFile: File, priority: Int, loopCount: Int) {
        checkAndAdjustVolume()
        soundDispatcher.play(soundFile, priority, loopCount)
    }

    /**
     * Priority and looping are both left to the dispatcher's one-argument play.
     */
    override fun startPlayback(playList: List<ByteArray>) {
        checkAndAdjustVolume()
        soundDispatcher.play(playList)
    }

    override fun startPlayback(playList: List<ByteArray>, loop: Boolean) {
        checkAndAdjustVolume()
        soundDispatcher.play(playList, PrioritySoundDispatcher.DEFAULT_PRIORITY, loop)
    }

    override fun startPlayback(playList: List<ByteArray>, priority: Int) {
        checkAndAdjustVolume()
        soundDispatcher.play(playList, priority)
    }

    override fun startPlayback(playList: List<ByteArray>, priority: Int, loop: Boolean) {
        checkAndAdjustVolume()
        soundDispatcher.play(playList, priority, loop)
    }

    override fun startPlayback(playList: List<ByteArray>, priority: Int, loopCount: Int) {
        checkAndAdjustVolume()
        soundDispatcher.play(playList, priority, loopCount)
    }

    override fun isPlaying(soundData: ByteArray): Boolean {
        return soundDispatcher.isPlaying(soundData)
    }

    override fun isPlaying(audioFile: File): Boolean {
        return soundDispatcher.isPlaying(audioFile)
    }

    override fun isPlaying(startPlaybackList: List<ByteArray>): Boolean {
        return soundDispatcher.isPlaying(startPlaybackList)
    }

    override fun addPlaybackStateChangedEventHandler(handler: EventHandler<PlaybackStateChangedEvent>) {
        eventManager.on(PlaybackStateChangedEvent::class.java, handler)
    }

    override fun removePlaybackStateChangedEventHandler(handler: EventHandler<PlaybackStateChangedEvent>) {
        eventManager.off(PlaybackStateChangedEvent::class.java, handler)
    }

    /**
     * Only registers the handler; this class triggers no AudioInputStoppedEvent itself.
     */
    override fun addAudioInputStoppedEventHandler(handler: EventHandler<AudioInputStoppedEvent>) {
        eventManager.on(AudioInputStoppedEvent::class.java, handler)
    }

    override fun removeAudioInputStoppedEventHandler(handler: EventHandler<AudioInputStoppedEvent>) {
        eventManager.off(AudioInputStoppedEvent::class.java, handler)
    }

    /**
     * Does nothing when the dispatcher reports that nothing is playing; otherwise the volume is
     * restored before the dispatcher stops.
     */
    override fun stopPlayback() {
        if (isPlaying) {
            resetSystemVolume()
            soundDispatcher.stop()
        }
    }

    /**
     * True only when an adjustment was recorded and the live volume still matches it. Example:
     * saved 5 and set 10; a live value of 10 restores 5, while a live value of 7 (moved by the
     * user) stays at 7.
     */
    private fun volumeChanged(): Boolean {
        return lastVolumeSet != -1 && systemVolume != -1
                && audioSystem.getCurrentSystemVolume() == lastVolumeSet
    }

    private fun resetSystemVolume() {
        if (volumeChanged()) {
            audioSystem.setSystemVolume(systemVolume)
        }
        // Cleared even when nothing is restored, so the next adjustment records fresh values.
        systemVolume = -1
        lastVolumeSet = -1
    }

    /**
     * The guard checks whether anything at all is playing, not just this sound, and the saved
     * volume is restored before this one sound stops.
     */
    override fun stopPlayback(soundData: ByteArray) {
        if (isPlaying) {
            resetSystemVolume()
            soundDispatcher.stop(soundData)
        }
    }

    override fun stopPlayback(audioFile: File) {
        if (isPlaying) {
            resetSystemVolume()
            soundDispatcher.stop(audioFile)
        }
    }

    override fun stopPlayback(startPlaybackList: List<ByteArray>) {
        if (isPlaying) {
            resetSystemVolume()
            soundDispatcher.stop(startPlaybackList)
        }
    }

    /**
     * Asks the dispatcher whether any sound is playing; every stopPlayback uses this as its guard.
     */
    override val isPlaying: Boolean
        get() = soundDispatcher.isPlaying()

    override fun dispose() {
        soundDispatcher.dispose()
    }
}
