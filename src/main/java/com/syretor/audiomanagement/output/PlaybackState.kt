/*
 * Lifecycle states that outputs and dispatchers report to their playback listeners.
 */
package com.syretor.audiomanagement.output

enum class PlaybackState {
        UNSTARTED,
        PLAYING,
        STOPPED,
        COMPLETED,
        LOOP_COMPLETED,
        FAILED
}
