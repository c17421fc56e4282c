package org.mibetec.mibetec.platform

import java.io.File

/**
 * Headless audio track player implemented by each platform.
 *
 * Use [seekTo] with `resumePlaying=true` to start from a target time and
 * keep playing; `false` to pause at a target without auto-resuming. Use
 * [ensurePlaying] when only the playing state needs correcting.
 */
interface AudioTrackPlayer {
    /** Prepares the player against [file]. Returns false if the platform
     *  could not load the file. */
    fun load(file: File): Boolean

    /** Seeks the playhead to [sec] and applies [speed]/[muted]. If
     *  [resumePlaying] is true, starts playback. */
    fun seekTo(sec: Float, resumePlaying: Boolean, speed: Float, muted: Boolean)

    /** Ensures the player is playing at [atSec] with [speed]/[muted]
     *  applied. */
    fun ensurePlaying(atSec: Float, speed: Float, muted: Boolean)

    /** Pauses the player. */
    fun pause()

    /** Updates the speed multiplier on the live player. */
    fun setSpeed(speed: Float)

    /** Mutes / unmutes the audio without stopping playback. */
    fun setMuted(muted: Boolean)

    /** Current playhead position in seconds. */
    val currentTimeSec: Float

    /** True if playback ended by reaching the end of the track. */
    val didFinishNaturally: Boolean

    /** Stops playback and releases any resources held by the
     *  implementation. */
    fun close()
}
