/*
 * Shows a C# coding lesson with the lesson slides, an editable source, optional console input and
 * the program output. Code, stdin, output and run status are local state keyed by the lesson key.
 * They are passed down to the editor card, the input field and the output card. A run asks the
 * view model for one of its limited runs, then hands the code to the platform runner, and the
 * result callback writes status and output back. The status string disables the buttons during a
 * run, selects the badge, and calls onSuccess on "ok" or "unavailable". At widths under 900 dp the
 * panes stack in one scrolling column; wider windows use a two-pane row.
 */
package org.mibetec.mibetec.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.mibetec.mibetec.AppViewModel
import org.mibetec.mibetec.data.InteractiveVideoBuilder
import org.mibetec.mibetec.data.J
import org.mibetec.mibetec.data.PremiumStore

// Obrazovka C# lekce: vysvetleni, editor kodu, spusteni pres platformu, vystup a stav.
@Composable
fun CodeLessonScreen(vm: AppViewModel, lesson: J, onSuccess: () -> Unit) {
    val lkey = lesson.str("key"); val startCode = lesson.str("code")
    // Keying remember on the lesson key resets all four values when another lesson is shown. The
    // editor starts from the lesson's "code" text and the other values start empty.
    val codeState = remember(lkey) { mutableStateOf(startCode) }; var code by codeState
    val stdinState = remember(lkey) { mutableStateOf("") }; var stdin by stdinState
    val outputState = remember(lkey) { mutableStateOf("") }; val output by outputState
    // The empty string works as the idle state: StatusBadge draws nothing for it, and reset()
    // returns to it.
    val statusState = remember(lkey) { mutableStateOf("") }; val status by statusState      // idle/running/ok/fail/timeout/unavailable
    // This is derived on every recomposition. It stops a second run from starting and disables
    // both toolbar buttons.
    val running = status == "running"
    // This is a plain substring test on the current code, so any "ReadLine", even inside a comment
    // or string, shows the input field. When it is false, run() sends an empty stdin even if text
    // was typed earlier.
    val needStdin = code.contains("ReadLine")

    val titleText = vm.tr(lesson.str("titleKey"))
    val subText = vm.tr(lesson.str("subKey"))
    // The video is rebuilt only when the lesson key or language changes. The title and subtitle
    // are the translated values from that composition.
    val codeVideo = remember(lkey, vm.lang) {
        InteractiveVideoBuilder.fromLesson(
            "lesson_" + lkey, titleText, subText, "code", vm.tr("Programování"),
            lesson, vm.content, vm.lang
        )
    }

    // The && short-circuits, so a click during a run never consumes a run. If tryConsumeCSharpRun
    // refuses, state stays unchanged. Status becomes "running" before the runner is called, so the
    // buttons are already disabled while it works.
    fun run() = codeLessonScreenRun(running, vm, needStdin, statusState, outputState, codeState, stdinState, onSuccess)
    // Restores the lesson's starting code and clears the output and status, but keeps the stdin
    // text.
    fun reset() = codeLessonScreenReset(startCode, codeState, outputState, statusState)

    // Tlacitko pro prehrani videa lekce.
    val videoExtra: @Composable RowScope.() -> Unit = {
        PillButton(vm.tr("vid_code_btn"), icon = PhIcons.Play) { vm.openVideo(codeVideo) }
        Spacer(Modifier.width(8.dp))
    }

    // The scaffold padding goes on the BoxWithConstraints, so maxWidth and maxHeight below measure
    // only the area inside it.
    DetailScaffold(vm, titleText, subText, trailing = videoExtra, contentWidth = 1640.dp) { pad ->
        BoxWithConstraints(Modifier.fillMaxSize().padding(pad)) box@{
            // For example, an 800 dp window takes the stacked layout and a 1000 dp window takes
            // the two-pane row.
            val narrow = maxWidth < 900.dp
            if (narrow) {
                // Uzke okno: vysvetleni nahore, editor pod nim, vystup nejnizsi.
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Explanation(lesson)
                    // Inside verticalScroll the column has unbounded height, so weights cannot
                    // size children here. The editor and output therefore get fixed heights of 320
                    // and 220 dp.
                    EditorCard(vm, code, { code = it }, running, ::run, ::reset, compact = true,
                        modifier = Modifier.height(320.dp))
                    if (needStdin) InputField(vm, stdin, { stdin = it })
                    OutputCard(vm, output, status, Modifier.height(220.dp))
                }
            } else {
                // Siroke okno: vysvetleni vlevo, editor + vystup vpravo.
                Row(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.Top) {
                    // The explanation pane is 40% of the width, capped at 560 dp. A width of 1200
                    // dp gives 480 dp and 1600 dp gives 560 dp. It scrolls on its own, apart from
                    // the editor.
                    Column(Modifier.width(minOf(560.dp, this@box.maxWidth * 0.4f)).fillMaxHeight()
                        .verticalScroll(rememberScrollState())) {
                        Explanation(lesson)
                    }
                    Column(Modifier.weight(1f).fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        // The weight gives the editor whatever height is left after the optional
                        // input field and the output card.
                        EditorCard(vm, code, { code = it }, running, ::run, ::reset, compact = false,
                            modifier = Modifier.weight(1f))
                        if (needStdin) InputField(vm, stdin, { stdin = it })
                        // The output card is 32% of the height but never under 180 dp. At 800 dp
                        // height that is 256 dp; at 500 dp it is 180 dp.
                        OutputCard(vm, output, status, Modifier.height(maxOf(180.dp, this@box.maxHeight * 0.32f)))
                    }
                }
            }
        }
    }
}

/** The screen's run step over its shared state; CodeLessonScreen and the run actions call it. */
internal fun codeLessonScreenRun(running: Boolean, vm: AppViewModel, needsInput: Boolean, status: MutableState<String>,
                                 output: MutableState<String>, code: MutableState<String>, stdin: MutableState<String>,
                                 onSuccess: () -> Unit) {
    if (!running && vm.tryConsumeCSharpRun()) {
        status.value = "running"; output.value = vm.tr("cs_running")
        vm.platform.runCSharp(code.value, if (needsInput) stdin.value else "") { result ->
            status.value = result.status
            // For a timeout with output "abc", the card shows "abc", a blank line, then the
            // timeout message. With empty output, trim leaves only the message.
            output.value = when (result.status) {
                "unavailable" -> vm.tr("cs_unavailable")
                "timeout" -> (result.output + "\n\n" + vm.tr("cs_timeout")).trim()
                else -> result.output.ifEmpty { vm.tr("cs_empty") }
            }
            // Bez dostupneho runneru se lekce take povazuje za splnenou.
            if (result.status == "ok" || result.status == "unavailable") onSuccess()
        }
    }
}

/** The screen's reset step: starter code back, output and status cleared, stdin kept. */
internal fun codeLessonScreenReset(starter: String, code: MutableState<String>, output: MutableState<String>,
                                   status: MutableState<String>) {
    code.value = starter; output.value = ""; status.value = ""
}

// --- Bloky obsahu lekce (vedle editoru) ---
@Composable
private fun Explanation(lesson: J) {
    Column(verticalArrangement = Arrangement.spacedBy(28.dp)) {
        for (block in lesson.arr("slides")) SlideContent(block)
    }
}

// Karta editoru: toolbar, kod (mono), tlacitka.
@Composable
private fun EditorCard(vm: AppViewModel, code: String, onCode: (String) -> Unit,
                       running: Boolean, onRun: () -> Unit, onReset: () -> Unit,
                       compact: Boolean, modifier: Modifier) {
    val p = LocalPalette.current; val a = LocalAccent.current
    // A palette background with luminance below 0.5 counts as dark. The highlighter is recreated
    // only when this flips.
    val isDarkTheme = p.paper.luminance() < 0.5f
    val vt = remember(isDarkTheme) { CSharpHighlight(isDarkTheme) }
    AppCard(modifier.fillMaxWidth(), radius = 16.dp) {
        Column {
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(PhIcons.Code, null, tint = a.text)
                Text("Program.cs", color = p.ink, style = MaterialTheme.typography.titleSmall.copy(fontFamily = FontFamily.Monospace))
                if (!vm.isPremium) {
                    // The remaining count is read again only when vm.tick or the premium flag
                    // changes. Otherwise the cached value is shown.
                    val left = remember(vm.tick, vm.isPremium) { vm.premium.dailyCSharpRunsRemaining }
                    Text(vm.fmt("prem_cs_runs_left", left, PremiumStore.DAILY_CSHARP_RUNS), color = p.ink2,
                        style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.weight(1f))
                // The compact layout uses an icon-only reset button, so the icon carries the
                // translated label as its content description.
                if (compact) {
                    IconButton(onReset, enabled = !running) {
                        Icon(PhIcons.ArrowCounterClockwise, vm.tr("cs_reset"), tint = p.ink2)
                    }
                } else {
                    OutlinedButton(onReset, enabled = !running, shape = RoundedCornerShape(11.dp),
                        colors = ButtonDefaults.outlinedButtonColors(containerColor = p.surface, contentColor = p.ink),
                        border = BorderStroke(1.dp, p.line)) {
                        Icon(PhIcons.ArrowCounterClockwise, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp)); Text(vm.tr("cs_reset"))
                    }
                }
                // This button is disabled only while running. The run quota is checked inside
                // onRun, not here.
                Button(onRun, enabled = !running, shape = RoundedCornerShape(11.dp), colors = solidButtonColors()) {
                    Icon(PhIcons.Play, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp)); Text(vm.tr("cs_run"))
                }
            }
            HorizontalDivider(color = p.line)
            // The field keeps the raw source text. Syntax colouring comes only through the visual
            // transformation, so the code state never holds styling.
            BasicTextField(
                value = code, onValueChange = onCode,
                textStyle = codeStyle().copy(color = p.ink),
                visualTransformation = vt,
                cursorBrush = SolidColor(a.solid),
                modifier = Modifier.fillMaxSize().padding(14.dp)
            )
        }
    }
}

// Vstup (stdin) pro programy, ktere ctou z konzole.
@Composable
private fun InputField(vm: AppViewModel, stdin: String, onStdin: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(vm.tr("cs_stdin"), color = LocalPalette.current.ink2,
            style = MaterialTheme.typography.labelLarge)
        // The field grows from one to at most four visible lines.
        OutlinedTextField(stdin, onStdin,
            textStyle = codeStyle(),
            maxLines = 4, minLines = 1,
            modifier = Modifier.fillMaxWidth())
    }
}

// Karta vystupu: toolbar (terminal ikona, stav), vypis stdout (mono).
@Composable
private fun OutputCard(vm: AppViewModel, output: String, status: String, modifier: Modifier) {
    val p = LocalPalette.current
    AppCard(modifier.fillMaxWidth(), radius = 16.dp) {
        Column {
            Row(Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(PhIcons.Terminal, null, Modifier.size(18.dp), tint = p.ink2)
                Spacer(Modifier.width(8.dp))
                Text(vm.tr("cs_output"), color = p.ink, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.weight(1f))
                StatusBadge(vm, status)
            }
            HorizontalDivider(color = p.line)
            // An empty output shows the translated empty message. Text is dimmed while empty or
            // running, when the output holds the "running" message set by run().
            Text(if (output.isEmpty()) vm.tr("cs_empty") else output,
                color = if (output.isEmpty() || status == "running") p.ink2 else p.ink,
                style = codeStyle(),
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp))
        }
    }
}

// Stav behu: rotujici spinner / zelene hotovo / cervene chyba.
@Composable
private fun StatusBadge(vm: AppViewModel, status: String) {
    val p = LocalPalette.current
    // "ok" and "unavailable" both show as done, matching how the run callback treats them. An
    // empty or unknown status draws nothing.
    when (status) {
        "running" -> CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp,
            color = LocalAccent.current.solid)
        "ok", "unavailable" -> StatusLabel(vm.tr("cs_done"), PhIcons.CheckCircle, p.success)
        "fail", "timeout" -> StatusLabel(vm.tr("cs_failed"), PhIcons.XCircle, p.error)
    }
}
/**
 * Draws the icon and label in one shared colour, so success and failure differ only by the
 * arguments passed in.
 */
@Composable
private fun StatusLabel(text: String, icon: ImageVector, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(18.dp), tint = color)
        Spacer(Modifier.width(6.dp))
        Text(text, color = color, style = MaterialTheme.typography.labelLarge)
    }
}

// Mono styl pro editor a vystup -- jedna velikost (15 sp).
private fun codeStyle(): TextStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 15.sp, lineHeight = 22.sp)
