/*
 * Holds one scene's texts, timing and optional timeline beats, and works out which beat, caption
 * and cue id apply at a given time within the scene.
 */
package org.mibetec.mibetec.data

data class VideoScene(
    val index: Int,
    val kicker: String,
    val title: String,
    val beats: List<String>,
    val tip: String? = null,
    val codeSnippet: String? = null,
    val keywords: List<String> = emptyList(),
    val timelineBeats: List<VideoBeat> = emptyList(),
    val durationSec: Float,
    val startSec: Float,
    val checkpoint: VideoCheckpoint? = null,
) {
    val endSec: Float get() = startSec + durationSec

    /** Beat odpovídající času ve scéně (alespoň jeden – vždy se něco ukazuje). */
    fun activeTimelineBeat(elapsedInScene: Float): VideoBeat? {
        if (timelineBeats.isEmpty()) return null
        // The time is clamped to the scene length, and the first beat ending after it is chosen,
        // else the last beat; e.g. with beats ending at 2 and 5, t=3 gives the second.
        val t = elapsedInScene.coerceIn(0f, durationSec)
        return timelineBeats.firstOrNull { t < it.endInSceneSec } ?: timelineBeats.last()
    }

    fun activeCaption(elapsedInScene: Float): String {
        val beat = activeTimelineBeat(elapsedInScene)
        // Blank beat text falls back to the title, then the first beat string, then an empty
        // string.
        beat?.text?.takeIf { it.isNotBlank() }?.let { return it }
        return title.ifBlank { beats.firstOrNull().orEmpty() }
    }

    fun cueId(elapsedInScene: Float): String =
        activeTimelineBeat(elapsedInScene)?.id ?: "s${index}_intro"
}
