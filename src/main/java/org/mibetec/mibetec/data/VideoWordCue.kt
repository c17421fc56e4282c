/*
 * Pairs a time in seconds with a character end offset.
 */
package org.mibetec.mibetec.data

data class VideoWordCue(
    val timeSec: Float,
    val charEnd: Int,
)
