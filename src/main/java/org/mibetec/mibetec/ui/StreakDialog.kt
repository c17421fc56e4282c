/*
 * The streak modal: the hub with the current and best streak and the freezes, or the ignition
 * shown after the first exercise of a day.
 */
package org.mibetec.mibetec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.mibetec.mibetec.AppViewModel
import org.mibetec.mibetec.data.StreakModalState

@Composable
fun StreakDialog(vm: AppViewModel) {
    // Nothing is drawn while no modal is pending.
    val state = vm.streakModal ?: return
    val p = LocalPalette.current
    vm.tick
    // Only the Ignited state gets the ignition view; every other state shows the hub.
    val ignited = state as? StreakModalState.Ignited
    DialogFrame(vm, vm.tr(if (ignited != null) "streak_ignited_title" else "streak_title"), vm::dismissStreakModal) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(PhIcons.Fire, null, Modifier.size(36.dp), tint = p.warning)
            // The ignition shows the count carried in its state; the hub reads the live streak.
            Text(vm.fmt("streak_current", ignited?.current ?: vm.streak.currentStreak), color = p.ink,
                style = MaterialTheme.typography.headlineSmall)
        }
        if (ignited != null) {
            // Formatted with the count before and after this exercise, e.g. 0 and 1 on the first
            // day of a streak.
            Text(vm.fmt("streak_ignited_body", ignited.previous, ignited.current), color = p.ink2)
            // Shown only when this ignition earned a freeze.
            if (ignited.earnedFreeze) Text(vm.tr("streak_earned_freeze"), color = p.success)
        } else {
            Text(vm.fmt("streak_best", vm.streak.bestStreak), color = p.ink2)
            // Owned freezes against the most that can be held.
            Text(vm.fmt("streak_freezes", vm.streak.freezes, vm.streak.freezeCap), color = p.ink2)
        }
        // The button and the frame's own dismiss both end in dismissStreakModal.
        DialogButton(vm.tr("streak_ok"), onClick = vm::dismissStreakModal)
    }
}
