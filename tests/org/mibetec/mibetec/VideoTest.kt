/*
 * Tests the code-lesson and interactive-video parts of the UI. It covers free C# run limits and
 * code reset through codeLessonScreenRun and codeLessonScreenReset, and scene playback with
 * checkpoints through InteractiveVideoPlayerState. It also covers seeking and closing in the
 * InteractiveVideoPlayer composable. A lazily built view model over a temporary prefs file
 * supplies the content and language. The video is built from the first C# lesson whose code is not
 * blank, and every test shares that lesson and video.
 */
package org.mibetec.mibetec

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.io.File
import java.util.Locale
import javax.swing.SwingUtilities
import kotlin.io.path.createTempDirectory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.mibetec.mibetec.data.InteractiveVideo
import org.mibetec.mibetec.data.InteractiveVideoBuilder
import org.mibetec.mibetec.data.PaywallReason
import org.mibetec.mibetec.ui.InteractiveVideoPlayer
import org.mibetec.mibetec.ui.InteractiveVideoPlayerState
import org.mibetec.mibetec.ui.codeLessonScreenReset
import org.mibetec.mibetec.ui.codeLessonScreenRun

class VideoTest {
    @get:Rule val compose = createComposeRule()

    private val vm: AppViewModel by lazy {
        testProgram(File(createTempDirectory("video-test").toFile(), "prefs.json"))
    }
    private val lesson by lazy { vm.content.cs.first { it.str("code").isNotBlank() } }
    private val video: InteractiveVideo by lazy {
        InteractiveVideoBuilder.fromLesson("lesson_" + lesson.str("key"), vm.tr(lesson.str("titleKey")), "",
            "code", "C#", lesson, vm.content, vm.lang)
    }

    @Test
    fun freeRunsAreCountedTheFourthOpensTheLimitAndResetRestoresTheCode() {
        // The starting code is kept so the reset check can compare against it.
        val start = lesson.str("code")
        val code = mutableStateOf(start); val stdin = mutableStateOf(""); val output = mutableStateOf("")
        val status = mutableStateOf("")
        repeat(3) { i ->
            codeLessonScreenRun(false, vm, false, status, output, code, stdin) {}
            assertEquals("running", status.value)
            assertEquals(2 - i, vm.premium.dailyCSharpRunsRemaining)
            val until = System.currentTimeMillis() + 120_000
            // An empty invokeAndWait lets queued Swing work run while waiting for the run to
            // finish, for at most 120 seconds.
            while (status.value == "running" && System.currentTimeMillis() < until) SwingUtilities.invokeAndWait {}
        }
        assertNull(vm.paywallReason)
        val before = status.value
        // A fourth run with none left opens the CSHARP_LIMIT paywall and leaves the status as the
        // previous run set it.
        codeLessonScreenRun(false, vm, false, status, output, code, stdin) {}
        assertEquals(PaywallReason.CSHARP_LIMIT, vm.paywallReason)
        assertEquals(before, status.value)

        code.value = "class Broken {"
        // Reset puts back the starting code and clears output and status, even after a broken
        // edit.
        codeLessonScreenReset(start, code, output, status)
        assertEquals(start, code.value)
        assertEquals("", output.value + status.value)
    }

    @Test
    fun scenesPlayInOrderAndACheckpointHoldsUntilAnswered() {
        assertTrue(video.scenes.size > 1 && video.checkpointCount > 0)
        val st = InteractiveVideoPlayerState(video, null, null, Locale.ROOT)
        val seen = mutableListOf<Int>()
        var stops = 0
        var now = 0L
        // Time advances in simulated 100 ms steps with 0.1 s deltas, and a one-hour cap stops the
        // loop if the video never completes.
        while (!st.completed.value && now < 3_600_000) {
            now += 100; st.advance(0.1f, now)
            val cp = st.activeCheckpoint.value
            if (cp != null) {
                stops++
                val at = st.currentTimeSec.floatValue
                // Fifty more steps, 5 simulated seconds, must not move the time while the
                // checkpoint waits.
                repeat(50) { now += 100; st.advance(0.1f, now) }
                assertEquals(at, st.currentTimeSec.floatValue, 0f)
                assertFalse(st.isPlaying.value)
                // The active checkpoint must be the same object as the checkpoint of the scene at
                // the paused time.
                assertSame(cp, video.scenes[video.sceneAt(at).first].checkpoint)
                st.continueAfterCheckpoint()
            }
            val si = video.sceneAt(st.currentTimeSec.floatValue).first
            // A scene index is recorded only when it changes, so seen must be exactly 0 to n-1 in
            // order.
            if (seen.lastOrNull() != si) seen += si
        }
        assertEquals(video.scenes.indices.toList(), seen)
        assertEquals(video.checkpointCount, stops)
    }

    @Test
    fun aTapOnTheBarSeeksToTheSceneThereAndCloseRemovesThePlayer() {
        // The target is a later scene with a different title, so the two title checks below can
        // tell it from the first scene.
        val target = video.scenes.first { it.index > 0 && it.title != video.scenes[0].title }
        // This gives the middle of the target scene as a fraction of the whole video; for example,
        // a scene starting at 10 s and lasting 4 s in a 48 s video gives 12 / 48 = 0.25.
        val frac = (target.startSec + target.durationSec / 2) / video.totalDurationSec
        vm.openVideo(video)
        compose.setContent { InteractiveVideoPlayer(vm) }
        // The click lands at that fraction of the bar's width and half its height.
        compose.onNodeWithTag("video_bar").performTouchInput { click(percentOffset(frac, 0.5f)) }
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText(target.title).fetchSemanticsNodes().isNotEmpty())
        assertTrue(compose.onAllNodesWithText(video.scenes[0].title).fetchSemanticsNodes().isEmpty())

        compose.onNodeWithContentDescription(vm.tr("vid_close")).performClick()
        compose.waitForIdle()
        // Closing clears activeVideo, and the bar then leaves the composition.
        assertNull(vm.activeVideo)
        compose.onNodeWithTag("video_bar").assertDoesNotExist()
    }
}
