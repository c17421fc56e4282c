/*
 * Drives the desktop Compose UI of MibetecApp through a test rule. Clicks on translated texts must
 * move the view model's route, open and close search, and change settings. Each test builds a view
 * model over a prefs file in one temporary directory, with content loaded once per test instance.
 * Texts are looked up through vm.tr, so the lookups follow the current UI language. Route and
 * state checks run inside runOnIdle, so they see the state after the UI has handled the click.
 */
package org.mibetec.mibetec

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.mibetec.mibetec.data.ColorMode
import org.mibetec.mibetec.data.Content
import org.mibetec.mibetec.data.UiLang

class ScreensTest {
    @get:Rule val ui = createComposeRule()

    private val dir: File = Files.createTempDirectory("screens").toFile().apply { deleteOnExit() }
    private val content = Content.load()

    /**
     * Each call gives a fresh view model over the same prefs file, which is how the settings test
     * checks what survives a restart.
     */
    private fun newVm() = testProgram(File(dir, "prefs.properties"), content)

    /** A free user's program past the tutorial, the changelog and the once-per-start paywall. */
    private fun start(): AppViewModel {
        val vm = newVm()
        // Clearing the tutorial and changelog first leaves the main screen free to click.
        vm.completeTutorial(); vm.dismissChangelog()
        // The launch paywall has to be shown before it can be closed; otherwise it could still
        // appear over the screen later.
        vm.maybeShowLaunchPaywall(); vm.closePaywall()
        ui.setContent { MibetecApp(vm) }
        return vm
    }

    /**
     * onNodeWithText fails when no node or more than one node has the text, so each clicked label
     * must be unique on screen.
     */
    private fun click(text: String) = ui.onNodeWithText(text).performClick()

    @Test
    fun subjectLeadsThroughYearsAndListToSlidesAndOnToTheExercise() {
        val vm = start()
        // The button text is the translated key of the subject whose page is net.
        click(vm.tr(content.subjects.first { it.str("page") == "net" }.str("key")))
        ui.runOnIdle { assertEquals(Route.NetYears, vm.route) }
        click(vm.tr("net_year1"))
        ui.runOnIdle { assertEquals(Route.NetMap, vm.route) }
        val lesson = content.netLesson(1)!!
        click(vm.tr(lesson.str("titleKey")))
        ui.runOnIdle { assertEquals(Route.NetLesson(1), vm.route) }
        val slides = lesson.arr("slides")
        assertTrue(slides.isNotEmpty())
        // The counter starts at 1 / total, so each Next click is checked against the following
        // slide number; a one-slide lesson skips the loop.
        for (n in 2..slides.size) {
            click(vm.tr("slides_next"))
            ui.onNodeWithText("$n / ${slides.size}").assertExists()
        }
        click(vm.tr("slides_finish"))
        ui.runOnIdle {
            assertEquals(Route.NetEx(1), vm.route)
            // The slides were replaced by the exercise, so back returns to the list.
            vm.back()
            assertEquals(Route.NetMap, vm.route)
        }
    }

    @Test
    fun searchFindsALessonAndABookAndOpensThem() {
        val vm = start()
        val lesson = content.netLesson(1)!!
        // Picks a book the free user may open, so opening it from search is not stopped by a lock.
        val book = content.books.first { !vm.isRouteLocked(Route.Book(it.str("id"))) }
        for ((title, target) in listOf(vm.tr(lesson.str("titleKey")) to Route.NetLesson(1), book.str("title") to Route.Book(book.str("id")))) {
            ui.onNode(hasContentDescription(vm.tr("search_title"))).performClick()
            ui.runOnIdle { assertTrue(vm.searchOpen) }
            ui.onNode(hasSetTextAction()).performTextInput(title)
            // The typed title also appears in the search field, so the filter leaves out the text
            // field and picks the clickable result.
            ui.onNode(hasText(title) and hasClickAction() and !hasSetTextAction()).performClick()
            ui.runOnIdle {
                assertFalse(vm.searchOpen)
                assertEquals(target, vm.route)
                // Clearing the query and returning to Subjects resets state before the second item
                // is searched.
                vm.searchQuery = ""
                vm.go(Route.Subjects)
            }
        }
    }

    @Test
    fun settingsApplyModeAndLanguageAtOnceAndKeepThemAfterARestart() {
        val vm = start()
        click(vm.tr("tab_settings"))
        ui.runOnIdle { assertEquals(Route.Settings, vm.route) }
        click(vm.tr("set_mode_dark"))
        ui.runOnIdle { assertEquals(ColorMode.Dark, vm.mode) }
        // The English option is found by its Czech label, the language the program starts in.
        click(content.tr("set_lang_en", UiLang.CS))
        ui.runOnIdle { assertEquals(UiLang.EN, vm.lang) }
        // The dark-mode button now shows its English text, so the language change applies without
        // a restart.
        ui.onNodeWithText(content.tr("set_mode_dark", UiLang.EN)).assertExists()
        // A new view model reads the same prefs file, so both settings must have been saved.
        val again = newVm()
        assertEquals(ColorMode.Dark, again.mode)
        assertEquals(UiLang.EN, again.lang)
    }
}
