/*
 * The tutor chat: the context it was opened with, the messages (replies with their citation), the
 * input, thinking, error and limit notices, clear.
 */
package org.mibetec.mibetec.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.mibetec.mibetec.AppViewModel

@Composable
fun GradAiDialog(vm: AppViewModel) {
    // When closed, the dialog draws nothing and its remembered input is dropped.
    if (!vm.gradAiOpen) return
    val p = LocalPalette.current; val a = LocalAccent.current
    DialogFrame(vm, vm.tr("gradai_title"), vm::closeGradAi) {
        vm.gradAiContext?.let { c ->
            val line = listOfNotNull(c.subjectLabel, c.topic).joinToString(" · ")
            if (line.isNotEmpty()) Text(vm.fmt("gradai_context", line), color = p.ink2,
                style = MaterialTheme.typography.bodySmall)
        }
        // The same scroll state is used by the column and the auto-scroll effect. The effect runs
        // again whenever the message count or the thinking flag changes.
        val scroll = rememberScrollState()
        // Keeps the newest message in view.
        LaunchedEffect(vm.gradAiMessages.size, vm.gradAiThinking) { scroll.animateScrollTo(scroll.maxValue) }
        Column(Modifier.fillMaxWidth().heightIn(max = 380.dp).verticalScroll(scroll),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (vm.gradAiMessages.isEmpty()) Text(vm.tr("gradai_empty"), color = p.ink2)
            for (m in vm.gradAiMessages) {
                // User messages sit on the right on the accent tint. Replies sit on the left on
                // the sunken colour. Both are capped at 440 dp wide.
                Column(Modifier.align(if (m.fromUser) Alignment.End else Alignment.Start).widthIn(max = 440.dp)
                    .background(if (m.fromUser) a.soft else p.sunken, RoundedCornerShape(14.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp)) {
                    Text(m.text, color = p.ink)
                    // A citation line is drawn only for messages that carry one.
                    m.citation?.let { Text(vm.fmt("gradai_citation", it), color = p.ink3,
                        style = MaterialTheme.typography.labelSmall) }
                }
            }
            // The thinking row is inside the scrolled column, so the auto-scroll brings it into
            // view too.
            if (vm.gradAiThinking) Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = a.solid)
                Text(vm.tr("gradai_thinking"), color = p.ink2)
            }
        }
        // The error key is translated here, so the view model only holds keys.
        vm.gradAiErrorKey?.let { Text(vm.tr(it), color = p.error) }
        if (vm.gradAiLimitReached) Text(vm.tr("gradai_limit"), color = p.warning)
        // The draft lives only while the dialog is open and is lost when it closes.
        var input by remember { mutableStateOf("") }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(input, { input = it }, Modifier.weight(1f), maxLines = 4,
                placeholder = { Text(vm.tr("gradai_input")) })
            // Sending is blocked while a reply is pending or the input is blank. The text is sent
            // as typed, and the field is cleared right after.
            DialogButton(vm.tr("gradai_send"), enabled = !vm.gradAiThinking && input.isNotBlank()) {
                vm.sendGradAiMessage(input); input = ""
            }
        }
        // Clear is offered only when there is something to clear.
        TextButton(vm::clearGradAiChat, enabled = vm.gradAiMessages.isNotEmpty()) {
            Text(vm.tr("gradai_clear"), color = p.ink2)
        }
    }
}
