/*
 * Compose UI tests play exercises through MibetecApp and take their answers from the lesson data,
 * so they do not rest on which questions the content holds. start builds the view model over a
 * prefs file in a temp dir made per test, past the tutorial and changelog, and for a paid run
 * saves a yearly billing status into that file first. Routes are pushed through go inside
 * runOnIdle, and clicks scroll their node into view first.
 */
package org.mibetec.mibetec

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.mibetec.mibetec.data.BillingStatus
import org.mibetec.mibetec.data.Content
import org.mibetec.mibetec.data.J
import org.mibetec.mibetec.data.PaywallReason
import org.mibetec.mibetec.data.PremiumPlan
import org.mibetec.mibetec.data.PremiumStore
import org.mibetec.mibetec.desktop.DesktopPrefs

class ExercisesTest {
    @get:Rule val ui = createComposeRule()

    private val dir: File = Files.createTempDirectory("exercises").toFile().apply { deleteOnExit() }
    private val content = Content.load()

    /** The program over fresh prefs, past the tutorial and changelog; paid only when the test says so. */
    private fun start(paid: Boolean = false): AppViewModel {
        // Billing is saved into the file before testProgram is given it, for the view model to
        // start paid.
        val prefs = File(dir, "prefs.properties")
        if (paid) PremiumStore(DesktopPrefs(prefs)).saveBillingStatus(BillingStatus(PremiumPlan.YEARLY, true))
        val vm = testProgram(prefs, content)
        vm.completeTutorial(); vm.dismissChangelog()
        ui.setContent { MibetecApp(vm) }
        return vm
    }

    /**
     * A member always wins over an extension, so only calls with two or more routes reach this
     * one, which hands each route in order to the member go on the UI thread.
     */
    private fun AppViewModel.go(vararg rs: Route) = ui.runOnIdle { rs.forEach { go(it) } }

    /**
     * performScrollTo brings an option below the visible area into view before the click.
     */
    private fun click(text: String) = ui.onNodeWithText(text).performScrollTo().performClick()

    private fun answer(q: J, right: Boolean) {
        val o = q.strs("options")
        val c = q.int("correct")
        // A wrong pick is the option after the right one, wrapping round: with four options and
        // correct 3 it is option 0.
        click(o[if (right) c else (c + 1) % o.size])
    }

    @Test
    fun familyExerciseAnsweredToTheEndMarksItsRowDone() {
        val vm = start()
        vm.go(Route.NetMap, Route.NetEx(1))
        val quiz = content.netLesson(1)!!.arr("quiz")
        assertTrue(quiz.isNotEmpty())
        for (q in quiz) { answer(q, right = true); click(vm.tr("ex_next")) }
        // All right: quiz.size of quiz.size at 100 percent.
        ui.onNodeWithText(vm.fmt("ex_result", quiz.size, quiz.size, 100)).assertExists()
        // The result screen alone does not mark the lesson; Finish does, and returns to NetMap.
        assertFalse(vm.progress.netDone(1))
        click(vm.tr("ex_finish"))
        ui.runOnIdle {
            assertTrue(vm.progress.netDone(1))
            assertEquals(Route.NetMap, vm.route)
        }
    }

    @Test
    fun wrongAnswerIsListedInMistakesForPaidUserAndLeavesWhenAnsweredRight() {
        val vm = start(paid = true)
        assertTrue(vm.isPremium)
        vm.go(Route.NetMap, Route.NetEx(1))
        val q = content.netLesson(1)!!.arr("quiz")[0]
        answer(q, right = false)
        ui.onNodeWithText(vm.tr("ex_wrong")).assertExists()
        // The mistake keeps the option the user picked; the right one is its `correct` index.
        val picked = q.strs("options")[(q.int("correct") + 1) % q.strs("options").size]
        ui.runOnIdle { assertEquals(picked, vm.mistakes.entries().single().answer) }
        vm.go(Route.Mistakes)
        ui.runOnIdle { assertEquals(Route.Mistakes, vm.route) }
        ui.onNodeWithText(q.str("prompt")).assertExists()
        click(vm.tr("ex_practise"))
        answer(q, right = true)
        // Answering right in practice removes the entry and replaces the question with ex_solved.
        ui.runOnIdle { assertTrue(vm.mistakes.entries().isEmpty()) }
        ui.onNodeWithText(vm.tr("ex_solved")).assertExists()
        assertTrue(ui.onAllNodesWithText(q.str("prompt")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun typedProblemAnsweredWrongIsPractisedInMistakesAgainstTheLessonsAnswer() {
        val vm = start(paid = true)
        val lesson = content.mat0.first { it.arr("problems").isNotEmpty() }
        val pr = lesson.arr("problems")[0]
        vm.go(Route.Mat0Map, Route.Mat0Ex(lesson.int("id")))
        // "-1" is taken as a wrong answer here; the mistake stores the typed text as it is.
        ui.onNode(hasSetTextAction()).performTextInput("-1")
        click(vm.tr("ex_check"))
        ui.runOnIdle { assertEquals("-1", vm.mistakes.entries().single().answer) }
        vm.go(Route.Mistakes)
        click(vm.tr("ex_practise"))
        // Practised against the answer stored with the lesson's problem.
        ui.onNode(hasSetTextAction()).performTextInput(pr.str("answer"))
        click(vm.tr("ex_check"))
        ui.runOnIdle { assertTrue(vm.mistakes.entries().isEmpty()) }
    }

    @Test
    fun freeUserGoingToMistakesMeetsThePaywall() {
        val vm = start()
        ui.onNodeWithText(vm.tr("tab_mistakes")).performClick()
        ui.runOnIdle {
            assertEquals(PaywallReason.MISTAKES, vm.paywallReason)
            // The paywall opens instead of navigating, so the route stays on Subjects.
            assertEquals(Route.Subjects, vm.route)
        }
    }

    @Test
    fun mockExamGivesAScore() {
        val vm = start(paid = true)
        vm.go(Route.Mistakes)
        // From Mistakes, the net subject starts the mock exam with the key "wifi".
        click(vm.tr("subj_net"))
        ui.runOnIdle { assertEquals(Route.Exam("wifi"), vm.route) }
        // The pool is every quiz question of the lesson lists whose key starts with the letters
        // "net"; "net2", for one, gives "net".
        val pool = content.lessonLists().filter { it.first.takeWhile(Char::isLetter) == "net" }
            .flatMap { (_, ls) -> ls.flatMap { it.arr("quiz") } }
        // At most ten questions, fewer if the pool is smaller.
        val n = minOf(10, pool.size)
        assertTrue(n > 0)
        // Each question shown is found by its prompt and answered right, the last one wrong.
        repeat(n) { i ->
            val q = pool.first { ui.onAllNodesWithText(it.str("prompt")).fetchSemanticsNodes().isNotEmpty() }
            answer(q, right = i < n - 1)
            click(vm.tr("ex_next"))
        }
        // Integer percent: with n = 10 that is 9 of 10 at 90, with n = 3 it is 2 of 3 at 66.
        ui.onNodeWithText(vm.fmt("ex_result", n - 1, n, (n - 1) * 100 / n)).assertExists()
    }
}
