/*
 * Review of recorded mistakes, grouped by subject, the subject with most mistakes first. Each can be
 * answered again: right resolves it, wrong records it once more. Clear all empties the list. Below
 * them, a mock exam for each subject of the active school.
 */
package org.mibetec.mibetec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Comparator
import org.mibetec.mibetec.AppViewModel
import org.mibetec.mibetec.Route
import org.mibetec.mibetec.data.J

/**
 * Comparing b to a reverses natural order: values 2 and 5 sort 5 first.
 */
private val MistakeCountDescending = Comparator<Map.Entry<*, Int>> { a, b -> b.value.compareTo(a.value) }

/**
 * Scans every lesson in order and returns the first problem whose prompt equals the given one
 * exactly. A prompt used in two lessons resolves to the first; no match gives null.
 */
private fun problemFor(vm: AppViewModel, prompt: String): J? =
    vm.content.allLessons().firstNotNullOfOrNull { (_, l) -> l.arr("problems").firstOrNull { it.str("prompt") == prompt } }

@Composable
fun MistakesScreen(vm: AppViewModel) {
    // Read and discarded; if tick is snapshot state, this read recomposes the screen when it
    // changes, so the mistakes are listed again.
    vm.tick
    val p = LocalPalette.current
    val all = vm.mistakes.entries()
    // Grouping uses the display label, not the subject key, so two keys with the same label land
    // in one group.
    val groups = all.groupBy { subjectLabel(vm, it.subjectKey) }
    // Holds the id of the single mistake open as a question; null means every mistake shows as a
    // card.
    var practising by remember { mutableStateOf<String?>(null) }
    // Shows the success line after a right answer and is cleared again when another practice
    // starts.
    var solved by remember { mutableStateOf(false) }
    RootScaffold(vm) {
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(vm.tr("ex_mistakes"), color = p.ink, style = MaterialTheme.typography.headlineMedium)
                    Text(if (solved) vm.tr("ex_solved") else vm.fmt("ex_mistakes_sub", all.size),
                        color = if (solved) p.success else p.ink2)
                }
                if (all.isNotEmpty()) PillButton(vm.tr("ex_clear_all"), PhIcons.X) { vm.clearMistakes() }
            }
        }
        if (all.isEmpty()) item { Text(vm.tr("ex_no_mistakes"), Modifier.padding(20.dp), color = p.ink2) }
        // Each subject is paired with its mistake count and sorted by that count, highest first.
        // sortedWith is stable, so subjects with equal counts keep the order in which groupBy
        // first met them.
        for ((subject, n) in groups.mapValues { it.value.size }.entries.sortedWith(MistakeCountDescending)) {
            item { SectionHeader("$subject · $n") }
            // Within a subject, the most repeated mistakes come first. The item key ties each
            // row's remembered state to its mistake rather than to its position.
            for (m in groups.getValue(subject).sortedByDescending { it.count }) item(m.id) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                    if (practising == m.id) {
                        // A mistake keeps the user's answer; a typed problem's right one comes from its lesson.
                        val pr = remember(m.id) { if (m.options.isEmpty()) problemFor(vm, m.prompt) else null }
                        // When no lesson problem is found, or the question has options, the answer
                        // and hint are empty strings.
                        val q = Question(m.topic, m.prompt, m.options, m.correct, m.expl, pr?.str("answer").orEmpty(), pr?.str("hint").orEmpty())
                        // A right answer closes the question, shows the success line and resolves
                        // the mistake. A wrong one records it again with the given answer and
                        // leaves the question open for another try.
                        QuestionCard(vm, q, onAnswer = { right, given ->
                            if (right) { practising = null; solved = true; vm.resolveMistake(m.id) }
                            else vm.recordMistake(m.subjectKey, m.topic, m.prompt, m.options, m.correct, given, m.expl)
                        }) {
                            OutlinedButton({ practising = null }, shape = RoundedCornerShape(11.dp)) { Text(vm.tr("ex_close")) }
                        }
                    } else AppCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(m.topic + " · " + m.count + "×", color = p.ink2, style = MaterialTheme.typography.labelLarge)
                            Text(m.prompt, color = p.ink, style = MaterialTheme.typography.titleMedium)
                            // Opening a practice question clears any earlier success line.
                            PillButton(vm.tr("ex_practise"), PhIcons.ArrowCounterClockwise) { practising = m.id; solved = false }
                        }
                    }
                }
            }
        }
        item { SectionHeader(vm.tr("ex_exam")) }
        // A mock exam per active subject, keyed by the subject's icon.
        for (s in vm.activeSubjects()) item { NavRow(vm.tr(s.str("key"))) { vm.go(Route.Exam(s.str("icon"))) } }
    }
}
