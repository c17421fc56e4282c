/*
 * Models a video as ordered scenes and derives its total length, checkpoint count and a narration
 * hash from them. applyingTimeline returns a copy whose scene and beat timings come from an audio
 * timeline, matched by scene index and beat id. sceneAt then maps a playback time to a scene index
 * and an offset inside that scene, and formatVideoTime renders seconds as m:ss.
 */
package org.mibetec.mibetec.data

import java.security.MessageDigest
import kotlin.math.roundToInt

data class InteractiveVideo(
    val id: String,
    val title: String,
    val subtitle: String,
    val subjectKey: String,
    val subjectLabel: String,
    val visualTheme: VideoVisualTheme,
    val scenes: List<VideoScene>,
    val targetPage: String? = null,
    val isBook: Boolean = false,
    val isFree: Boolean = false,
) {
    /**
     * The floor of 1 second means an empty video still reports 1 second, so the clamp range in
     * sceneAt is never zero.
     */
    val totalDurationSec: Float = scenes.sumOf { it.durationSec.toDouble() }.toFloat().coerceAtLeast(1f)
    val checkpointCount: Int = scenes.count { it.checkpoint != null }
    val formattedDuration: String get() = totalDurationSec.formatVideoTime()

    /** Deterministic key: first 24 hex chars of the SHA-256 of the trimmed narration text. */
    val audioKey: String by lazy {
        val canonical = buildString {
            // The prefix is part of the hashed input, so changing it changes every key.
            append("v1\n")
            append(scenes.joinToString("\n---\n") { scene ->
                scene.timelineBeats.joinToString("\n") { beat -> beat.text.trim() }
            })
        }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(canonical.toByteArray(Charsets.UTF_8))
        // SHA-256 gives 32 bytes, which is 64 hex chars, and only the first 24 are kept.
        digest.joinToString("") { b -> "%02x".format(b) }.take(24)
    }

    /** Applies the audio timeline's timing to scene/beat durations (does not change narration text). */
    fun applyingTimeline(timeline: VideoAudioTimeline): InteractiveVideo {
        val sceneByIndex = timeline.scenes.associateBy { it.index }
        val newScenes = scenes.map { scene ->
            val sceneTiming = sceneByIndex[scene.index] ?: return@map scene
            val beatById = sceneTiming.beats.associateBy { it.id }
            val newBeats = scene.timelineBeats.map { beat ->
                val timing = beatById[beat.id] ?: return@map beat
                beat.copy(
                    durationSec = (timing.endInSceneSec - timing.startInSceneSec).coerceAtLeast(0.25f),
                    startInSceneSec = timing.startInSceneSec.coerceAtLeast(0f),
                )
            }
            scene.copy(
                timelineBeats = newBeats,
                durationSec = (sceneTiming.endSec - sceneTiming.startSec).coerceAtLeast(0.5f),
                startSec = sceneTiming.startSec.coerceAtLeast(0f),
            )
        }
        return copy(scenes = newScenes)
    }

    fun sceneAt(timeSec: Float): Pair<Int, Float> {
        if (scenes.isEmpty()) return 0 to 0f
        val t = timeSec.coerceIn(0f, totalDurationSec)
        scenes.forEach { scene ->
            if (t < scene.endSec || scene.index == scenes.lastIndex) {
                // With t=5, startSec 3 and durationSec 1, the local offset clamps to 1.
                val local = (t - scene.startSec).coerceIn(0f, scene.durationSec)
                return scene.index to local
            }
        }
        val last = scenes.last()
        return last.index to last.durationSec
    }
}

fun Float.formatVideoTime(): String {
    // Negative values show as 0:00, and 125.6 rounds to 126, which gives "2:06".
    val total = this.roundToInt().coerceAtLeast(0)
    val m = total / 60
    val s = total % 60
    return "$m:${s.toString().padStart(2, '0')}"
}
