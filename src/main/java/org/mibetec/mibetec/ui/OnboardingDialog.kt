/*
 * The short tutorial of a new install (its end leads on to the school picker), otherwise the
 * changelog of a new version.
 */
package org.mibetec.mibetec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.mibetec.mibetec.AppViewModel

/**
 * The tutorial's translation keys run from tut_1_* to tut_3_*, so this must match the number of
 * pages that have text.
 */
private const val TUTORIAL_PAGES = 3

@Composable
fun OnboardingDialog(vm: AppViewModel) {
    val p = LocalPalette.current
    // The tutorial takes precedence, so the changelog waits until it is closed.
    if (vm.tutorialOpen) {
        // The page starts at 1 and lives only while the tutorial is shown, so reopening it from
        // settings starts on page 1 again.
        var page by remember { mutableStateOf(1) }
        // The skip button and the frame's close action both dismiss the tutorial through this same
        // call.
        val skip = { vm.dismissTutorial(true) }
        DialogFrame(vm, vm.tr("tut_${page}_title"), skip) {
            Text(vm.tr("tut_${page}_body"), color = p.ink)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("$page / $TUTORIAL_PAGES", color = p.ink3)
                Spacer(Modifier.weight(1f))
                TextButton(skip) { Text(vm.tr("tut_skip"), color = p.ink2) }
                // On page 2 of 3, Next moves to page 3; on the last page, Finish replaces Next.
                if (page < TUTORIAL_PAGES) DialogButton(vm.tr("tut_next")) { page++ }
                else DialogButton(vm.tr("tut_finish")) {
                    // The tutorial is marked complete first. The school picker then opens only
                    // when no school is set up yet; the changelog branch below stays hidden while
                    // the picker is open.
                    vm.completeTutorial()
                    if (!vm.schoolConfigured) vm.openSchoolPicker()
                }
            }
        }
    } else if (vm.showChangelog && !vm.schoolPickerOpen) {
        // Waits while the school picker (reached from the tutorial) is open.
        DialogFrame(vm, vm.tr("changelog_title"), vm::dismissChangelog) {
            Column(Modifier.fillMaxWidth().heightIn(max = 400.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each changelog entry gives a version heading followed by its lines. Every line
                // is a translation key, not text.
                for (c in vm.content.changelog) {
                    Text(vm.fmt("changelog_version", c.str("version")), color = p.ink,
                        style = MaterialTheme.typography.titleSmall)
                    for (line in c.strs("lines")) Text("• " + vm.tr(line), color = p.ink2)
                }
            }
            DialogButton(vm.tr("changelog_close"), onClick = vm::dismissChangelog)
        }
    }
}
