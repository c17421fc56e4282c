package org.mibetec.mibetec

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.mibetec.mibetec.data.*
import org.mibetec.mibetec.desktop.*

class TmpFamiliesTest {
    @get:Rule val ui = createComposeRule()
    private val dir: File = Files.createTempDirectory("tmpfam").toFile()
    private val content = Content.load()

    @Test
    fun all() {
        val prefs = DesktopPrefs(File(dir, "p.properties"))
        PremiumStore(prefs).saveBillingStatus(BillingStatus(PremiumPlan.YEARLY, true))
        val vm = AppViewModel(content, DesktopPlatform("test", prefs, Install(dir, "http://127.0.0.1:1/x")))
        vm.completeTutorial(); vm.dismissChangelog()
        ui.setContent { MibetecApp(vm) }
        val ans = HashMap<String, Pair<String, Boolean>>()
        fun addQ(j: J) { for (k in listOf("quiz", "readQuiz", "listenQuiz")) for (q in j.arr(k)) ans[q.str("prompt")] = q.strs("options")[q.int("correct")] to false
            for (p in j.arr("problems")) ans[p.str("prompt")] = p.str("answer") to true }
        content.allLessons().forEach { addQ(it.second) }
        content.mluvnice.forEach(::addQ); content.books.forEach(::addQ)
        content.germanUnits.forEach { u -> u.arr("exercises").forEach(::addQ); u.arr("vocab").forEach { ans[it.str("de")] = it.str("cs") to false } }
        fun has(t: String) = ui.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
        val cases: List<Pair<Route, () -> Boolean>> = listOf(
            Route.NetEx(1) to { vm.progress.netDone(1) }, Route.HwEx(1) to { vm.progress.hwDone(1) },
            Route.OnEx(1) to { vm.progress.onDone(1) }, Route.On4Ex(1) to { vm.progress.on4Done(1) },
            Route.LitEx(1) to { vm.progress.litDone(1) }, Route.Lit3Ex(1) to { vm.progress.lit3Done(1) },
            Route.FyzEx(1) to { vm.progress.fyzDone(1) }, Route.Tg2Ex(1) to { vm.progress.tg2Done(1) },
            Route.PgEx(1) to { vm.progress.pgDone(1) }, Route.Sw4Ex(1) to { vm.progress.sw4Done(1) },
            Route.ChemEx(1) to { vm.progress.chemDone(1) }, Route.BioEx(1) to { vm.progress.bioDone(1) },
            Route.Mat0Ex(1) to { vm.progress.mat0Done(1) }, Route.MatEx(1) to { vm.progress.matDone(1) }, Route.Mat4Ex(1) to { vm.progress.mat4Done(1) },
            Route.EnEx(1, 1) to { vm.progress.enDone(1, 1) }, Route.DeEx(1, 1) to { vm.progress.deDone(1, 1) },
            Route.MluvEx(1) to { vm.progress.mluvDone(1) }, Route.BookQuiz("rur") to { vm.progress.bookQuiz("rur") },
            Route.GermanEx(0, 1) to { vm.progress.germanDone(0, 1) }, Route.Vocab(0) to { vm.progress.vocabDone(0) },
            Route.Net2Ex(1) to { vm.progress.courseDone("net2", 1) }, Route.Hw3Ex(1) to { vm.progress.courseDone("hw3", 1) },
        )
        for ((r, done) in cases) {
            ui.runOnIdle { vm.dismissStreakModal(); vm.closePaywall(); vm.go(Route.Subjects); vm.go(r) }
            var steps = 0
            while (!has(vm.tr("ex_finish"))) {
                val p = ans.keys.firstOrNull { has(it) } ?: error("$r\n" + ui.onRoot().printToString())
                val (a, typed) = ans.getValue(p)
                if (typed) { ui.onNode(hasSetTextAction()).performTextInput(a); ui.onNodeWithText(vm.tr("ex_check")).performScrollTo().performClick() }
                else ui.onAllNodesWithText(a).fetchSemanticsNodes().let { ui.onAllNodesWithText(a)[it.size - 1].performScrollTo().performClick() }
                ui.onNodeWithText(vm.tr("ex_right")).assertExists()
                ui.onNodeWithText(vm.tr("ex_next")).performScrollTo().performClick()
                assertTrue(++steps < 30)
            }
            ui.onNodeWithText(vm.fmt("ex_result", steps, steps, 100)).assertExists()
            ui.onNodeWithText(vm.tr("ex_finish")).performScrollTo().performClick()
            ui.runOnIdle { assertTrue("$r", done()) }
            println("OK $r steps=$steps")
        }
        // plot
        ui.runOnIdle { vm.dismissStreakModal(); vm.go(Route.Subjects); vm.go(Route.BookPlot("rur")) }
        for (e in content.book("rur")!!.strs("plot")) ui.onAllNodesWithText(e).let { n -> n[n.fetchSemanticsNodes().size - 1].performScrollTo().performClick() }
        ui.onNodeWithText(vm.fmt("ex_plot_done", 0)).assertExists()
        ui.onNodeWithText(vm.tr("ex_finish")).performScrollTo().performClick()
        ui.runOnIdle { assertTrue(vm.progress.bookPlot("rur")) }
        // roadmap / unit map
        ui.runOnIdle { vm.go(Route.Subjects); vm.go(Route.Roadmap) }
        ui.onNodeWithText(vm.tr("de_unit0")).performClick()
        ui.runOnIdle { assertTrue(vm.route == Route.UnitMap(0)) }
        ui.onNodeWithText(vm.fmt("ex_de_ex", 2)).performClick()
        ui.runOnIdle { assertTrue("${vm.route}", vm.route == Route.GermanEx(0, 2)) }
        println(ui.onRoot().printToString().take(3000))
    }
}
