/*
 * Turns a tap on the progress bar into a seek by dividing the tap's x position by the bar's
 * measured width, then hands every piece of playback, narration, checkpoint and beat state to
 * interactiveVideoPlayerSeekTo. The handler keeps no state of its own: each mutable value is a
 * Compose state holder shared with the player screen, so the seek writes straight into what the UI
 * reads. barWidthPx is read on every tap, so a re-measured bar is picked up without rebuilding the
 * handler.
 */
package org.mibetec.mibetec.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import org.mibetec.mibetec.data.InteractiveVideo
import org.mibetec.mibetec.data.VideoCheckpoint
import org.mibetec.mibetec.platform.AudioTrackPlayer
import org.mibetec.mibetec.platform.Speaker

/** Tap-to-seek on the progress bar: a tap seeks to the matching fraction of the video's
 *  total duration, keeping the current play/pause state. */
internal class InteractiveVideoTapHandler(
    private val activeVideo: InteractiveVideo,
    private val barWidthPx: MutableFloatState,
    private val isPlaying: MutableState<Boolean>,
    private val isStudioMode: Boolean,
    private val studioPlayer: AudioTrackPlayer?,
    private val speed: Float,
    private val completed: MutableState<Boolean>,
    private val activeCheckpoint: MutableState<VideoCheckpoint?>,
    private val lastBeatId: MutableState<String>,
    private val beatHoldSec: MutableFloatState,
    private val beatEnteredAtMs: MutableLongState,
    private val speaker: Speaker?,
    private val isSpeaking: MutableState<Boolean>,
    private val spokenCharIndex: MutableIntState,
    private val finishedCueKey: MutableState<String>,
    private val finishedAtMs: MutableLongState,
    private val lastSpokenCue: MutableState<String>,
    private val currentTimeSec: MutableFloatState,
    private val soundEnabled: MutableState<Boolean>,
) : PointerInputEventHandler {
    /**
     * Runs as the pointer-input coroutine; detectTapGestures keeps looping over gestures here
     * until that coroutine is cancelled.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { offset ->
            val frac = (offset.x / barWidthPx.floatValue).coerceIn(0f, 1f)
            // For example, a tap at x=150 on a 600 px bar gives frac 0.25, so a 120 s video seeks
            // to 30 s. Taps beyond either end clamp to 0 or the full duration. wasPlaying is
            // captured at tap time and passed along with the shared isPlaying state.
            interactiveVideoPlayerSeekTo(
                video = activeVideo,
                isPlaying = isPlaying,
                isStudioMode = isStudioMode,
                studioPlayer = studioPlayer,
                speed = speed,
                completed = completed,
                activeCheckpoint = activeCheckpoint,
                lastBeatId = lastBeatId,
                beatHoldSec = beatHoldSec,
                beatEnteredAtMs = beatEnteredAtMs,
                speaker = speaker,
                isSpeaking = isSpeaking,
                spokenCharIndex = spokenCharIndex,
                finishedCueKey = finishedCueKey,
                finishedAtMs = finishedAtMs,
                lastSpokenCue = lastSpokenCue,
                currentTimeSec = currentTimeSec,
                soundEnabled = soundEnabled,
                targetSec = frac * activeVideo.totalDurationSec,
                wasPlaying = isPlaying.value,
            )
        }
    }
}
