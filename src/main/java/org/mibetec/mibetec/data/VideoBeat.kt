/*
 * Beat placed within a scene, whose end time is derived as start plus duration.
 */
package org.mibetec.mibetec.data

data class VideoBeat(
    val id: String,
    val text: String,
    val kind: VideoBeatKind,
    val pointIndex: Int,
    val durationSec: Float,
    val startInSceneSec: Float,
) {
    val endInSceneSec: Float get() = startInSceneSec + durationSec
}
