/*
 * Turns a horizontal drag on the playback bar into scrubbing of an interactive video's time
 * position. Drag start records whether playback was running, raises the scrubbing flag, pauses the
 * studio player and stops speech. Each drag step maps the pointer's x position to a time in the
 * shared current-time state. Drag end or cancel clears the flag and seeks to that time. All state
 * lives in the Compose state holders passed in, so the surrounding UI reads exactly what the
 * handler writes.
 */
package org.mibetec.mibetec.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import org.mibetec.mibetec.data.InteractiveVideo
import org.mibetec.mibetec.data.VideoCheckpoint
import org.mibetec.mibetec.platform.AudioTrackPlayer
import org.mibetec.mibetec.platform.Speaker

/**
 * Handles the horizontal scrub drag gesture on the playback bar.
 * Holds the player state needed to pause speech and seek on drag start/end/cancel,
 * and scrubs on every drag increment.
 */
internal class InteractiveVideoDragHandler(
    private val studioPlayer: AudioTrackPlayer?,
    private val isPlayingState: MutableState<Boolean>,
    private val wasPlayingBeforeScrubState: MutableState<Boolean>,
    private val isScrubbingState: MutableState<Boolean>,
    private val speaker: Speaker?,
    private val isSpeakingState: MutableState<Boolean>,
    private val spokenCharIndexState: MutableIntState,
    private val finishedCueKeyState: MutableState<String>,
    private val finishedAtMsState: MutableLongState,
    private val lastSpokenCueState: MutableState<String>,
    private val currentTimeSecState: MutableFloatState,
    private val activeVideo: InteractiveVideo,
    private val isStudioMode: Boolean,
    private val speed: Float,
    private val completedState: MutableState<Boolean>,
    private val activeCheckpointState: MutableState<VideoCheckpoint?>,
    private val lastBeatIdState: MutableState<String>,
    private val beatHoldSecState: MutableFloatState,
    private val beatEnteredAtMsState: MutableLongState,
    private val soundEnabledState: MutableState<Boolean>,
    private val barWidthPxState: MutableFloatState,
) : PointerInputEventHandler {
    /**
     * Runs inside a pointerInput block, where detectHorizontalDragGestures suspends and keeps
     * routing each gesture to the four callbacks below until the enclosing coroutine is cancelled.
     */
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragStart = { handleDragStart(it) },
            onDragEnd = { handleDragEnd() },
            onDragCancel = { handleDragCancel() },
            onHorizontalDrag = { change, dragAmount -> handleHorizontalDrag(change, dragAmount) },
        )
    }

    private fun handleDragStart(@Suppress("UNUSED_PARAMETER") offset: Offset) {
        // Captured before anything is paused, so it still reflects the real playing state. This
        // value is later handed to seekTo as wasPlayingBeforeScrub.
        wasPlayingBeforeScrubState.value = isPlayingState.value
        isScrubbingState.value = true
        // With no studio player this step is skipped and only speech is stopped.
        studioPlayer?.pause()
        stopSpeech(
            speaker = speaker,
            isSpeaking = isSpeakingState,
            spokenCharIndex = spokenCharIndexState,
            finishedCueKey = finishedCueKeyState,
            finishedAtMs = finishedAtMsState,
            lastSpokenCue = lastSpokenCueState,
            bumpGeneration = true,
        )
    }

    private fun handleDragEnd() {
        // The flag is cleared before seeking, so the seek runs with scrubbing already off.
        isScrubbingState.value = false
        // Seeks to the last time written by handleHorizontalDrag and passes along every playback,
        // checkpoint, beat and speech state so seekTo can update them together.
        seekTo(
            targetSec = currentTimeSecState.value,
            activeVideo = activeVideo,
            isStudioMode = isStudioMode,
            studioPlayer = studioPlayer,
            speed = speed,
            isPlayingState = isPlayingState,
            completedState = completedState,
            activeCheckpointState = activeCheckpointState,
            lastBeatIdState = lastBeatIdState,
            beatHoldSecState = beatHoldSecState,
            beatEnteredAtMsState = beatEnteredAtMsState,
            speaker = speaker,
            isSpeakingState = isSpeakingState,
            spokenCharIndexState = spokenCharIndexState,
            finishedCueKeyState = finishedCueKeyState,
            finishedAtMsState = finishedAtMsState,
            lastSpokenCueState = lastSpokenCueState,
            currentTimeSecState = currentTimeSecState,
            soundEnabledState = soundEnabledState,
            wasPlayingBeforeScrub = wasPlayingBeforeScrubState.value,
        )
    }

    private fun handleDragCancel() {
        isScrubbingState.value = false
        // A cancelled drag takes the same path as a finished one, so playback still jumps to the
        // last scrubbed position rather than back to where the drag began.
        seekTo(
            targetSec = currentTimeSecState.value,
            activeVideo = activeVideo,
            isStudioMode = isStudioMode,
            studioPlayer = studioPlayer,
            speed = speed,
            isPlayingState = isPlayingState,
            completedState = completedState,
            activeCheckpointState = activeCheckpointState,
            lastBeatIdState = lastBeatIdState,
            beatHoldSecState = beatHoldSecState,
            beatEnteredAtMsState = beatEnteredAtMsState,
            speaker = speaker,
            isSpeakingState = isSpeakingState,
            spokenCharIndexState = spokenCharIndexState,
            finishedCueKeyState = finishedCueKeyState,
            finishedAtMsState = finishedAtMsState,
            lastSpokenCueState = lastSpokenCueState,
            currentTimeSecState = currentTimeSecState,
            soundEnabledState = soundEnabledState,
            wasPlayingBeforeScrub = wasPlayingBeforeScrubState.value,
        )
    }

    /**
     * Maps the pointer's absolute x on the bar to a time and ignores dragAmount, so the position
     * follows the finger rather than summing deltas.
     */
    private fun handleHorizontalDrag(change: PointerInputChange, @Suppress("UNUSED_PARAMETER") dragAmount: Float) {
        val barWidth = barWidthPxState.value
        val x = change.position.x
        // The fraction is clamped so dragging past either end pins to the start or the end: on a
        // 400 px bar, x = 100 gives 0.25 and x = -30 gives 0.
        val frac = (x / barWidth).coerceIn(0f, 1f)
        // For a 60 s video a fraction of 0.25 gives 15 s, and the second clamp keeps the result
        // within the video's duration.
        currentTimeSecState.value = (frac * activeVideo.totalDurationSec).coerceIn(0f, activeVideo.totalDurationSec)
    }

    /** The player's one seek step, under the names this handler uses. */
    private fun seekTo(
        targetSec: Float, activeVideo: InteractiveVideo, isStudioMode: Boolean, studioPlayer: AudioTrackPlayer?,
        speed: Float, isPlayingState: MutableState<Boolean>, completedState: MutableState<Boolean>,
        activeCheckpointState: MutableState<VideoCheckpoint?>, lastBeatIdState: MutableState<String>,
        beatHoldSecState: MutableFloatState, beatEnteredAtMsState: MutableLongState, speaker: Speaker?,
        isSpeakingState: MutableState<Boolean>, spokenCharIndexState: MutableIntState,
        finishedCueKeyState: MutableState<String>, finishedAtMsState: MutableLongState,
        lastSpokenCueState: MutableState<String>, currentTimeSecState: MutableFloatState,
        soundEnabledState: MutableState<Boolean>, wasPlayingBeforeScrub: Boolean,
    ) = interactiveVideoPlayerSeekTo(
        activeVideo, isPlayingState, isStudioMode, studioPlayer, speed, completedState, activeCheckpointState,
        lastBeatIdState, beatHoldSecState, beatEnteredAtMsState, speaker, isSpeakingState, spokenCharIndexState,
        finishedCueKeyState, finishedAtMsState, lastSpokenCueState, currentTimeSecState, soundEnabledState,
        targetSec, wasPlayingBeforeScrub,
    )
}
