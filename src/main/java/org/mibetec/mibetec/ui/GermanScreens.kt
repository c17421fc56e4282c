/*
 * German units: the roadmap of units, a unit's exercises and vocabulary, a unit exercise (its quiz)
 * and vocabulary cards (German word, pick the Czech one).
 */
package org.mibetec.mibetec.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.mibetec.mibetec.AppViewModel
import org.mibetec.mibetec.Route
import org.mibetec.mibetec.data.J

/**
 * The first unit with that id wins. With none, the screens below draw nothing.
 */
private fun unit(vm: AppViewModel, unitId: Int): J? = vm.content.germanUnits.firstOrNull { it.int("id") == unitId }

/**
 * With no translated title, the exercise is named by its number through ex_de_ex.
 */
private fun exTitle(vm: AppViewModel, e: J): String = vm.tr(e.str("titleKey")).ifEmpty { vm.fmt("ex_de_ex", e.int("ex")) }

@Composable
fun RoadmapScreen(vm: AppViewModel) {
    vm.tick
    LessonListScreen(vm, vm.tr("ex_roadmap"), vm.tr("ex_roadmap_sub"), vm.content.germanUnits.map { u ->
        val id = u.int("id")
        // A unit counts as done only when every exercise and its vocabulary are done. A unit with
        // no exercises needs only the vocabulary.
        val done = u.arr("exercises").all { vm.progress.germanDone(id, it.int("ex")) } && vm.progress.vocabDone(id)
        LessonRow(vm.tr(u.str("titleKey")), done, Route.UnitMap(id))
    })
}

@Composable
fun UnitMapScreen(vm: AppViewModel, unitId: Int) {
    vm.tick
    val u = unit(vm, unitId) ?: return
    // The exercise rows come first, and the vocabulary row always last.
    LessonListScreen(vm, vm.tr(u.str("titleKey")), vm.tr(u.str("subKey")),
        u.arr("exercises").map { e ->
            LessonRow(exTitle(vm, e), vm.progress.germanDone(unitId, e.int("ex")), Route.GermanEx(unitId, e.int("ex")))
        } + LessonRow(vm.tr("ex_vocab"), vm.progress.vocabDone(unitId), Route.Vocab(unitId)))
}

@Composable
fun GermanExercise(vm: AppViewModel, unitId: Int, ex: Int) {
    // A missing unit or exercise number draws nothing.
    val e = unit(vm, unitId)?.arr("exercises")?.firstOrNull { it.int("ex") == ex } ?: return
    val title = exTitle(vm, e)
    ExerciseScreen(vm, title, "de", quizOf(e, title), { vm.markGerman(unitId, ex) })
}

@Composable
fun VocabExercise(vm: AppViewModel, unitId: Int) {
    val u = unit(vm, unitId) ?: return
    val title = vm.tr(u.str("titleKey")) + " · " + vm.tr("ex_vocab")
    // Remembering per unit keeps the shuffled options fixed while a card is open, so the buttons
    // do not jump on recomposition.
    val qs = remember(unitId) {
        val words = u.arr("vocab")
        words.map { w ->
            // The right word and up to three others, shuffled.
            val opts = (listOf(w.str("cs")) + words.map { it.str("cs") }.filter { it != w.str("cs") }.shuffled().take(3)).shuffled()
            // The correct index is wherever the right word landed after the final shuffle.
            Question(title, w.str("de"), opts, opts.indexOf(w.str("cs")), w.str("de") + " = " + w.str("cs"))
        }
    }
    ExerciseScreen(vm, title, "de", qs, { vm.markVocab(unitId) })
}
