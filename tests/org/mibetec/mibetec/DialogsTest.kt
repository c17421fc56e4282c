/*
 * Compose UI tests run MibetecApp over a view model from testProgram and steer it by clicking the
 * translated texts that vm.tr and vm.fmt give, so they follow the content rather than fixed
 * strings. JUnit makes a new instance per test, so each test gets its own temp dir and prefs file.
 * newVm always reads that one file, so a second view model sees only what an earlier one saved,
 * and returning uses this to skip the first-run screens before the view model the test shows is
 * built.
 */
package org.mibetec.mibetec

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.mibetec.mibetec.data.BillingStatus
import org.mibetec.mibetec.data.Content
import org.mibetec.mibetec.data.PaywallReason
import org.mibetec.mibetec.data.PremiumPlan

class DialogsTest {
    @get:Rule val ui = createComposeRule()

    private val dir: File = Files.createTempDirectory("dialogs").toFile().apply { deleteOnExit() }
    private val content = Content.load()

    /**
     * Each call reads the same prefs file anew.
     */
    private fun newVm() = testProgram(File(dir, "prefs.properties"), content)

    private fun show(vm: AppViewModel) = vm.also { ui.setContent { MibetecApp(it) } }

    /** A user past the tutorial, the changelog and the once-per-start paywall; paid only when asked, by this code. */
    private fun returning(paid: Boolean = false): AppViewModel {
        newVm().run {
            completeTutorial(); dismissChangelog()
            // Paid state is saved only here, through the premium store, never through the UI.
            if (paid) premium.saveBillingStatus(BillingStatus(PremiumPlan.YEARLY, isPremium = true))
        }
        // The second view model is built from what the first saved; it shows and closes the launch
        // paywall itself, so the test starts with no dialog open.
        return newVm().apply { maybeShowLaunchPaywall(); closePaywall() }
    }

    /**
     * onNodeWithText fails unless exactly one node has the text.
     */
    private fun click(text: String) = ui.onNodeWithText(text).performClick()

    @Test
    fun newInstallStartsWithTheTutorialAndThenThePickedSchoolSetsTheHomeSubjects() {
        val vm = show(newVm())
        // A school without the first subject, so the home screen's first row changes.
        val type = content.schoolTypes.first { t ->
            t.strs("subjects").isNotEmpty() && content.subjects.first().str("icon") !in t.strs("subjects")
        }
        // first() above throws unless some school type has subjects and lacks the first subject's
        // icon; that subject then lands in dropped, so dropped.first() exists.
        val (kept, dropped) = content.subjects.partition { it.str("icon") in type.strs("subjects") }
        ui.onNodeWithText(vm.tr("tut_1_title")).assertExists()
        ui.onNodeWithText(vm.tr(dropped.first().str("key"))).assertExists()
        // The tutorial here takes two Next clicks and a Finish.
        click(vm.tr("tut_next")); click(vm.tr("tut_next")); click(vm.tr("tut_finish"))
        ui.onNodeWithText(vm.tr("school_title")).assertExists()
        click(vm.tr(type.str("titleKey")))
        click(vm.tr("school_done"))
        ui.onNodeWithText(vm.tr("school_title")).assertDoesNotExist()
        ui.onNodeWithText(vm.tr(dropped.first().str("key"))).assertDoesNotExist()
        ui.onNodeWithText(vm.tr(kept.first().str("key"))).assertExists()
        // Kept for the next start: no tutorial, the same school.
        ui.runOnIdle { newVm().run { assertFalse(tutorialOpen); assertEquals(type.str("id"), schoolType) } }
    }

    @Test
    fun lockedRowShowsItsReasonAsksAFreeBuyerToSignInAndCloses() {
        val vm = show(returning())
        ui.runOnIdle { vm.go(Route.NetYears); vm.go(Route.NetMap) }
        // The first net lesson the free plan locks; first throws if none is locked.
        val locked = content.netLessons.first { vm.isRouteLocked(Route.NetLesson(it.int("id"))) }
        click(vm.tr(locked.str("titleKey")))
        ui.onNodeWithText(vm.tr("paywall_locked_lesson")).assertExists()
        ui.onNodeWithText(vm.tr("paywall_locked_lesson_body")).assertExists()
        // One buy button per premium plan.
        ui.onAllNodesWithText(vm.tr("prem_buy")).assertCountEquals(PremiumPlan.entries.count { it.isPremium })
        ui.onAllNodesWithText(vm.tr("prem_buy"))[0].performClick()
        // Signed out: checkout waits for the sign-in.
        ui.onNodeWithText(vm.tr("prem_signin_btn")).assertExists()
        ui.onNodeWithContentDescription(vm.tr("dlg_close")).performClick()
        ui.onNodeWithText(vm.tr("paywall_locked_lesson")).assertDoesNotExist()
        // Closing clears the reason, buys nothing and leaves the route where it was.
        ui.runOnIdle {
            assertNull(vm.paywallReason)
            assertFalse(vm.isPremium)
            assertEquals(Route.NetMap, vm.route)
        }
    }

    @Test
    fun streakModalAppearsAfterTheFirstExerciseOfTheDayOnly() {
        val vm = show(returning())
        ui.runOnIdle { vm.markNet(1) }
        ui.onNodeWithText(vm.tr("streak_ignited_title")).assertExists()
        // The streak went from 0 to 1.
        ui.onNodeWithText(vm.fmt("streak_ignited_body", 0, 1)).assertExists()
        click(vm.tr("streak_ok"))
        ui.onNodeWithText(vm.tr("streak_ignited_title")).assertDoesNotExist()
        // The home screen's streak button shows the new count at once.
        ui.onNode(hasText("1") and hasClickAction()).assertExists()
        // The second exercise on the same day shows no ignition.
        ui.runOnIdle { vm.markNet(2) }
        ui.onNodeWithText(vm.tr("streak_ignited_title")).assertDoesNotExist()
        // The second exercise of a free day opens the paywall instead.
        ui.runOnIdle { assertNull(vm.streakModal); assertEquals(PaywallReason.GENERAL, vm.paywallReason) }
    }

    @Test
    fun paidUserLeaderboardListsEntriesInTheChosenOrderAndTakesANickname() {
        val vm = show(returning(paid = true))
        click(vm.tr("home_leaderboard"))
        ui.onNodeWithText(vm.tr("lb_practice")).assertExists()
        fun top(name: String) = ui.onNodeWithText(name).getUnclippedBoundsInRoot().top
        // The order before any sort button is pressed, leaving out the user's own row.
        val byXp = ui.runOnIdle { vm.leaderboardEntries().filterNot { it.isMe } }
        click(vm.tr("lb_sort_streak"))
        val byStreak = ui.runOnIdle { vm.leaderboardEntries().filterNot { it.isMe } }
        val (a, b) = byXp.first().name to byStreak.first().name
        // The two sorts must put different leaders first, or the screen positions would prove
        // nothing.
        assertNotEquals(a, b)
        // A smaller top means higher on screen: under the streak sort b is above a, and under XP
        // the order flips.
        assertTrue(top(b) < top(a))
        click(vm.tr("lb_sort_xp"))
        assertTrue(top(a) < top(b))
        // The screen's only text field takes the nickname.
        ui.onNode(hasSetTextAction()).performTextReplacement("Zkoušková")
        click(vm.tr("lb_save"))
        ui.onNodeWithText(vm.fmt("lb_you", "Zkoušková")).assertExists()
    }
}
