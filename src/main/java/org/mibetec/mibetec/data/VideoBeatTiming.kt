/*
 * Parsed timing for one beat, with its word cues.
 */
package org.mibetec.mibetec.data

data class VideoBeatTiming(
    val id: String,
    val startInSceneSec: Float,
    val endInSceneSec: Float,
    val words: List<VideoWordCue>,
)
