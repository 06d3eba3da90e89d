/*
 * Callback an audio output uses to announce each playback state change.
 */
package com.syretor.audiomanagement.output

interface PlaybackStateChangeListener {
    fun playbackStateChange(state: PlaybackState)
}
