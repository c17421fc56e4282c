/*
 * Checks that progress, daily limits, streaks and mistakes are kept in a prefs file and survive a
 * new start. start() makes a new view model over the same file, which lies in a cfg subfolder that
 * does not exist when the test begins. The streak and premium tests pass in a mutable day through
 * a lambda, so they can move the calendar forward without waiting. finish() is the path an
 * exercise takes: open its route, mark it done on the view model, then go back.
 */
package org.mibetec.mibetec

import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.mibetec.mibetec.data.Content
import org.mibetec.mibetec.data.PaywallReason
import org.mibetec.mibetec.data.PremiumStore
import org.mibetec.mibetec.data.StreakModalState
import org.mibetec.mibetec.data.StreakStore
import org.mibetec.mibetec.desktop.DesktopPrefs

class StoresTest {
    private val dir: File = Files.createTempDirectory("stores").toFile().apply { deleteOnExit() }
    private val file = File(dir, "cfg/prefs.properties")
    private val content = Content.load()

    /** A start of the program over the same prefs file, as after closing and opening it again. */
    private fun start() = testProgram(file, content)

    private fun AppViewModel.finish(r: Route, mark: AppViewModel.() -> Unit) {
        go(r)
        // The route check makes sure go was not stopped by a paywall before the exercise is
        // marked.
        assertEquals(r, route)
        mark()
        back()
    }

    @Test
    fun freeExerciseMarksCountsTowardLimitStartsStreakAndPersists() {
        val vm = start()
        // A prefs file with nothing saved yet starts with the tutorial open.
        assertTrue(vm.tutorialOpen)
        vm.finish(Route.NetEx(1)) { markNet(1) }
        assertTrue(vm.progress.netDone(1))
        // The first completion opens the streak modal in its ignited state, and no paywall shows
        // yet.
        assertEquals(StreakModalState.Ignited(0, 1, false), vm.streakModal)
        assertNull(vm.paywallReason)
        vm.dismissStreakModal()
        // 2nd of the day is also the last free lesson: that reason wins over GENERAL.
        vm.finish(Route.NetEx(3)) { markNet(3) }
        assertEquals(PaywallReason.AFTER_FREE_LESSONS, vm.paywallReason)
        vm.closePaywall()
        vm.finish(Route.HwEx(1)) { markHw(1) }
        // After it is dismissed, later completions that day bring no new streak modal.
        assertNull(vm.paywallReason)
        assertNull(vm.streakModal)
        vm.finish(Route.HwEx(2)) { markHw(2) }
        assertEquals(PaywallReason.GENERAL, vm.paywallReason)
        vm.closePaywall()
        // With this fifth completion, repeats included, the daily remainder reaches 0.
        vm.finish(Route.HwEx(1)) { markHw(1) } // a repeat counts too
        assertEquals(0, vm.premium.dailyExercisesRemaining)
        // With no exercises left, go shows the daily-limit paywall instead of changing the route.
        vm.go(Route.NetEx(2))
        assertEquals(PaywallReason.DAILY_LIMIT, vm.paywallReason)
        assertNotEquals(Route.NetEx(2), vm.route)

        val again = start()
        assertTrue(again.progress.netDone(3) && again.progress.hwDone(2) && !again.progress.netDone(2))
        // Ids join the list key and the lesson number, and the repeated hw:1 is kept once.
        assertEquals(setOf("net:1", "net:3", "hw:1", "hw:2"), again.progress.completedIds())
        assertFalse(again.tutorialOpen)
        assertEquals(1, again.streak.currentStreak)
        again.go(Route.NetEx(2))
        assertEquals(PaywallReason.DAILY_LIMIT, again.paywallReason)
        // mergeCompletedIds returns true only when it adds a new id, and an added id is saved for
        // the next start.
        assertFalse(again.progress.mergeCompletedIds(setOf("net:1")))
        assertTrue(again.progress.mergeCompletedIds(setOf("net:1", "en1:2")))
        assertTrue(start().progress.enDone(1, 2))
    }

    @Test
    fun mistakeRepeatsCountAndRightAnswerResolves() {
        val vm = start()
        // Two mistakes on the same prompt in net merge into one entry with count 2, keeping the
        // later answer, 11.
        repeat(2) { vm.recordMistake("net", "IP", "Kolik bitů má IPv4?", listOf("16", "32"), 1, "1$it", "32 bitů") }
        // The same prompt under another subject stays a separate entry.
        vm.recordMistake("hw", "CPU", "Kolik bitů má IPv4?", listOf("16", "32"), 1, "16", "")
        val m = start().mistakes.entries().single { it.subjectKey == "net" }
        assertEquals(2, m.count)
        assertEquals("11", m.answer)
        // Resolving by subject and prompt removes only the net entry, and resolving its id
        // afterwards returns false.
        vm.resolveMistakeByPrompt("net", "Kolik bitů má IPv4?")
        assertEquals(listOf("hw"), start().mistakes.entries().map { it.subjectKey })
        assertFalse(vm.mistakes.resolve(m.id))
    }

    @Test
    fun streakFreezesCoverMissedDaysCapFollowsPlanElseStreakResets() {
        var day = LocalDate.of(2025, 3, 3)
        val s = StreakStore(DesktopPrefs(file)) { day }
        repeat(14) { i ->
            val ign = s.recordToday(true)!!
            assertEquals(i + 1, ign.current)
            assertEquals((i + 1) % 7 == 0, ign.earnedFreeze)
            day = day.plusDays(1)
        }
        day = day.minusDays(1)
        // A second record on the same day returns null and changes nothing.
        assertNull(s.recordToday(true))
        assertEquals(2, s.freezes)
        // syncFreezeCap(false) lowers the stored freezes from 2 to 1.
        s.syncFreezeCap(false)
        assertEquals(1, s.freezes)
        day = day.plusDays(2) // one day missed: the freeze covers it
        // The freeze covers the one missed day, so the next record continues the streak to 15.
        s.applyAutoFreezeIfNeeded(false)
        assertEquals(0, s.freezes)
        assertEquals(15, s.recordToday(false)!!.current)
        day = day.plusDays(2) // missed again with no freeze left
        // Missing a day with no freeze left resets the streak, so previous is 0 and current is 1.
        val ign = s.recordToday(false)!!
        assertEquals(0 to 1, ign.previous to ign.current)
        // bestStreak keeps 15 after the reset, and a new store with the default clock reads it
        // from the file.
        assertEquals(15, StreakStore(DesktopPrefs(file)).bestStreak)
    }

    @Test
    fun dailyCountersStartOverOnANewDay() {
        var day = LocalDate.of(2025, 3, 3)
        val p = PremiumStore(DesktopPrefs(file), today = { day })
        repeat(PremiumStore.DAILY_EXERCISES) { p.recordExerciseCompleted() }
        // Three runs use up all free C# runs for the day.
        repeat(3) { p.recordCSharpRun() }
        assertEquals(0 to 0, p.dailyExercisesRemaining to p.dailyCSharpRunsRemaining)
        day = day.plusDays(1)
        // Moving to the next day restores both counters without any reset call.
        assertEquals(PremiumStore.DAILY_EXERCISES to 3, p.dailyExercisesRemaining to p.dailyCSharpRunsRemaining)
        p.recordCSharpRun()
        assertEquals(PremiumStore.DAILY_EXERCISES to 2, p.dailyExercisesRemaining to p.dailyCSharpRunsRemaining)
    }
}
