/*
 * Pairs a scene's absolute start and end seconds with its beat timings.
 */
package org.mibetec.mibetec.data

data class VideoSceneTiming(
    val index: Int,
    val startSec: Float,
    val endSec: Float,
    val beats: List<VideoBeatTiming>,
)
