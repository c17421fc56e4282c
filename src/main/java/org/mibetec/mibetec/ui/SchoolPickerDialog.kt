/*
 * The school picker: a school type sets the subjects on the home screen; ticking subjects makes a
 * custom schedule.
 */
package org.mibetec.mibetec.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.mibetec.mibetec.AppViewModel

@Composable
fun SchoolPickerDialog(vm: AppViewModel) {
    // The picker draws nothing while closed; SchoolPickerDialog decides this itself, so callers
    // can compose it every time.
    if (!vm.schoolPickerOpen) return
    val p = LocalPalette.current; val a = LocalAccent.current
    // Read once per composition and used for every checkbox below.
    val active = vm.activeSubjectKeys()
    DialogFrame(vm, vm.tr("school_title"), vm::closeSchoolPicker) {
        Text(vm.tr("school_text"), color = p.ink2)
        Column(Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
            for (t in vm.content.schoolTypes) {
                // A type is highlighted only when its id equals the current school type.
                val id = t.str("id"); val on = vm.schoolType == id
                Row(Modifier.fillMaxWidth().background(if (on) a.soft else Color.Transparent, RoundedCornerShape(12.dp))
                    .clickable { vm.selectSchoolType(id) }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(vm.tr(t.str("titleKey")), Modifier.weight(1f), color = p.ink, style = MaterialTheme.typography.bodyLarge)
                    if (on) Icon(PhIcons.Check, null, tint = a.text)
                }
            }
            Text(vm.tr("school_custom"), Modifier.padding(top = 16.dp, bottom = 4.dp), color = p.ink2,
                style = MaterialTheme.typography.labelLarge)
            for (s in vm.content.subjects) {
                val icon = s.str("icon")
                // The row and its checkbox both toggle the subject. The subject's icon string
                // serves as its id in the schedule.
                Row(Modifier.fillMaxWidth().clickable { vm.toggleSubjectInSchedule(icon) },
                    verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(icon in active, { vm.toggleSubjectInSchedule(icon) },
                        colors = CheckboxDefaults.colors(checkedColor = a.solid))
                    Text(vm.tr(s.str("key")), color = p.ink)
                }
            }
        }
        // Done marks the setup as dismissed before closing. The frame's close icon only closes the
        // picker and skips that step.
        DialogButton(vm.tr("school_done")) { vm.dismissSchoolSetup(); vm.closeSchoolPicker() }
    }
}
