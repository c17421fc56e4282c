/*
 * The leaderboard: entries in the chosen order with the own row marked, live or practice, the
 * nickname, refresh.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.mibetec.mibetec.AppViewModel
import org.mibetec.mibetec.data.LeaderboardSort

@Composable
fun LeaderboardDialog(vm: AppViewModel) {
    // Returning early drops everything remembered below, so the nickname field is seeded afresh
    // from the entries each time the dialog opens.
    if (!vm.leaderboardOpen) return
    val p = LocalPalette.current; val a = LocalAccent.current
    // The value is read and discarded; if tick is snapshot state, this read makes a change to it
    // recompose the dialog, so leaderboardEntries() is called again.
    vm.tick
    // Read once per composition; the same list both fills the rows and seeds the nickname field.
    val entries = vm.leaderboardEntries()
    DialogFrame(vm, vm.tr("lb_title"), vm::closeLeaderboard) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(vm.tr(if (vm.leaderboardLive) "lb_live" else "lb_practice"), Modifier.weight(1f), color = p.ink2)
            if (vm.leaderboardLoading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = a.solid)
            // The button is disabled while a load runs, so it cannot start a second refresh until
            // the spinner is gone.
            TextButton(vm::refreshLeaderboard, enabled = !vm.leaderboardLoading) { Text(vm.tr("lb_refresh"), color = a.text) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one chip per sort value, in declaration order. The selected chip is the one
            // equal to the current sort, and its label key comes from the lowercased name, so
            // STREAK reads "lb_sort_streak".
            for (s in LeaderboardSort.entries) FilterChip(vm.leaderboardSort == s, { vm.selectLeaderboardSort(s) },
                { Text(vm.tr("lb_sort_" + s.name.lowercase())) })
        }
        // The list is capped at 360dp with its own scroll, so a long leaderboard scrolls inside
        // the dialog and the nickname row below stays in view.
        Column(Modifier.fillMaxWidth().heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
            entries.forEachIndexed { i, e ->
                Row(Modifier.fillMaxWidth().background(if (e.isMe) a.soft else Color.Transparent, RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The rank is only the position in the list plus one, so index 0 shows "1.".
                    // This relies on the entries already arriving in the chosen order.
                    Text("${i + 1}.", Modifier.width(36.dp), color = p.ink2)
                    Text(if (e.isMe) vm.fmt("lb_you", e.name) else e.name, Modifier.weight(1f), color = p.ink,
                        style = MaterialTheme.typography.bodyLarge)
                    // The when has no else, so it must cover every sort value. Adding a value to
                    // LeaderboardSort stops this from compiling until a branch is added.
                    Text(when (vm.leaderboardSort) {
                        LeaderboardSort.XP -> vm.fmt("lb_xp", e.xp)
                        LeaderboardSort.STREAK -> vm.fmt("lb_days", e.streak)
                        LeaderboardSort.EXERCISES -> vm.fmt("lb_exercises", e.exercisesDone)
                    }, color = if (e.isMe) a.text else p.ink2)
                }
            }
        }
        // The state is remembered without keys, so it is seeded once from the own row's name, or
        // "" when there is no own row. Entries that load later do not change it while the dialog
        // stays open.
        var nick by remember { mutableStateOf(entries.firstOrNull { it.isMe }?.name.orEmpty()) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(nick, { nick = it }, Modifier.weight(1f), singleLine = true,
                label = { Text(vm.tr("lb_nickname")) })
            // Save stays disabled for blank input, and the text is trimmed before it is sent, so "
            // Ana " is saved as "Ana".
            DialogButton(vm.tr("lb_save"), enabled = nick.isNotBlank()) { vm.updateLeaderboardNickname(nick.trim()) }
        }
    }
}
