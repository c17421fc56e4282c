/*
 * Maps playback time onto word-level progress through narrated text. parse turns scene JSON into
 * scene, beat and word-cue timings, skipping malformed entries. spokenCharIndex then reports how
 * many characters of a beat's text are spoken by a given moment.
 */
package org.mibetec.mibetec.data

import org.json.JSONArray
import org.json.JSONObject

data class VideoAudioTimeline(
    private val durationSec: Float,
    val scenes: List<VideoSceneTiming>,
) {
    /**
     * Returns null when the scene, beat or cue list is missing, otherwise the largest charEnd
     * among reached cues, or 0 if none. The loop stops at the first cue still ahead, so cues must
     * be in ascending time order. Example: cues (0.0,5), (0.5,11), (1.2,18) at elapsed 0.45 check
     * 0.53 ≥ 0.5, then stop at 1.2, giving 11.
     */
    fun spokenCharIndex(sceneIndex: Int, beatId: String, elapsedInScene: Float): Int? {
        val scene = scenes.find { it.index == sceneIndex } ?: return null
        val beat = scene.beats.find { it.id == beatId } ?: return null
        if (beat.words.isEmpty()) return null
        var maxEnd = 0
        for (cue in beat.words) {
            // The 0.08 s lead lets a word count as spoken slightly before its cue time.
            if (elapsedInScene + 0.08f >= cue.timeSec) {
                maxEnd = maxOf(maxEnd, cue.charEnd)
            } else {
                break
            }
        }
        return maxEnd
    }

    companion object {
        /**
         * Malformed JSON yields null via getOrNull, and the early returns inside the inline
         * runCatching exit parse with null.
         */
        fun parse(rawJson: String): VideoAudioTimeline? {
            return runCatching {
                val root = JSONObject(rawJson)
                val rawScenes = root.optJSONArray("scenes") ?: return null
                if (rawScenes.length() == 0) return null
                val duration = root.optDouble("duration", 0.0).toFloat()
                val scenes = ArrayList<VideoSceneTiming>(rawScenes.length())
                for (si in 0 until rawScenes.length()) {
                    val rs = rawScenes.optJSONObject(si) ?: continue
                    val index = rs.optInt("i", -1)
                    if (index < 0) continue
                    val start = rs.optDouble("start", 0.0).toFloat()
                    val end = rs.optDouble("end", 0.0).toFloat()
                    val rawBeats = rs.optJSONArray("beats")
                    val beats = mutableListOf<VideoBeatTiming>()
                    if (rawBeats != null) {
                        for (bi in 0 until rawBeats.length()) {
                            val rb = rawBeats.optJSONObject(bi) ?: continue
                            val id = rb.optString("id", "")
                            if (id.isEmpty()) continue
                            val bStart = rb.optDouble("start", 0.0).toFloat()
                            val bEnd = rb.optDouble("end", 0.0).toFloat()
                            val rawWords = rb.optJSONArray("w")
                            val words = mutableListOf<VideoWordCue>()
                            if (rawWords != null) {
                                for (wi in 0 until rawWords.length()) {
                                    // Each cue is a [time, charEnd] array; shorter arrays are
                                    // skipped and non-numeric entries become 0.
                                    val rw = rawWords.optJSONArray(wi) ?: continue
                                    if (rw.length() < 2) continue
                                    words += VideoWordCue(
                                        timeSec = (rw.optNumber(0, null)?.toDouble() ?: 0.0).toFloat(),
                                        charEnd = rw.optNumber(1, null)?.toInt() ?: 0,
                                    )
                                }
                            }
                            beats += VideoBeatTiming(id, bStart, bEnd, words)
                        }
                    }
                    scenes += VideoSceneTiming(index, start, end, beats)
                }
                if (scenes.isEmpty()) return null
                // Duration is the larger of the declared value and the last parsed scene's end
                // raised to at least 1 s, so a duration of 0 with an end of 0.5 gives 1.
                VideoAudioTimeline(
                    durationSec = maxOf(duration, scenes.last().endSec.coerceAtLeast(1f)),
                    scenes = scenes,
                )
            }.getOrNull()
        }
    }
}
