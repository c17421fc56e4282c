/*
 * Settings: colour mode and language (applied at once), school, tutorial, account, premium and
 * updates; the plan switch only in a debug build.
 */
package org.mibetec.mibetec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import org.mibetec.mibetec.AppViewModel
import org.mibetec.mibetec.data.ColorMode
import org.mibetec.mibetec.data.PaywallReason
import org.mibetec.mibetec.data.PremiumPlan
import org.mibetec.mibetec.data.UiLang

@Composable
fun SettingsScreen(vm: AppViewModel) {
    RootScaffold(vm) {
        item { SectionHeader(vm.tr("set_look")) }
        item {
            Buttons {
                // Chips apply the choice as soon as they are tapped; there is no separate save.
                for (m in ColorMode.entries) FilterChip(vm.mode == m, { vm.applyMode(m) }, { Text(vm.tr("set_mode_" + m.name.lowercase())) })
                // Language labels are keyed by the language code, not by the enum name.
                for (l in UiLang.entries) FilterChip(vm.lang == l, { vm.applyLang(l) }, { Text(vm.tr("set_lang_" + l.code)) })
            }
        }
        item { NavRow(vm.tr("set_school"), vm.schoolDisplayName()) { vm.openSchoolPicker() } }
        item { NavRow(vm.tr("set_tutorial"), null) { vm.openTutorial() } }

        item { SectionHeader(vm.tr("account_title")) }
        item {
            val a = vm.account
            InfoCard(
                when {
                    // Being signed in takes priority over a busy flag when choosing the status
                    // line.
                    a.isSignedIn -> vm.fmt("account_signed_in_as", a.userDisplay ?: "")
                    a.busy -> vm.tr("account_waiting")
                    else -> vm.tr("account_signed_out")
                },
                a.errorKey?.let { vm.tr(it) } ?: a.lastSyncAt?.let { vm.fmt("account_last_sync", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale(vm.lang.code)).format(Date(it))) },
            ) {
                when {
                    // While busy, cancel is the only button offered.
                    a.busy -> OutlinedButton({ vm.cancelAccountAuth() }) { Text(vm.tr("account_cancel")) }
                    a.isSignedIn -> {
                        SolidButton(vm.tr("account_sync")) { vm.syncAccount(true) }
                        OutlinedButton({ vm.signOutAccount() }) { Text(vm.tr("account_sign_out")) }
                    }
                    else -> SolidButton(vm.tr("account_sign_in")) {
                        vm.signInWithOAuth("google", vm.content.supabaseUrl, vm.content.supabaseKey)
                    }
                }
            }
        }

        item { SectionHeader(vm.tr("set_premium")) }
        item {
            InfoCard(vm.fmt("set_plan", vm.tr("set_plan_" + vm.premiumPlan.name.lowercase())),
                (vm.billingErrorKey ?: vm.billingMessageKey)?.let { vm.tr(it) }) {
                // Only non-premium users are offered the paywall, which opens with the general
                // reason.
                if (!vm.isPremium) SolidButton(vm.tr("set_get_premium")) { vm.openPaywall(PaywallReason.GENERAL) }
                // Restore and the portal are disabled while billing is busy.
                OutlinedButton({ vm.refreshBillingStatus(true) }, enabled = !vm.billingBusy) { Text(vm.tr("prem_restore")) }
                OutlinedButton({ vm.openBillingPortal() }, enabled = !vm.billingBusy) { Text(vm.tr("set_portal")) }
            }
        }

        item { SectionHeader(vm.tr("set_update")) }
        item {
            val u = vm.update
            InfoCard(
                when {
                    u.installedTo != null -> vm.fmt("set_update_installed", u.installedTo)
                    u.installing -> vm.tr("set_update_installing")
                    u.checking -> vm.tr("set_update_checking")
                    u.available -> vm.fmt("set_update_available", u.latestVersion ?: "")
                    u.upToDate -> vm.tr("set_update_latest")
                    else -> vm.fmt("set_version", u.currentVersion)
                },
                u.errorKey?.let { vm.tr(it) },
            ) {
                // Checking is disabled during a check or an install, so only one runs at a time
                // from here.
                OutlinedButton({ vm.checkUpdate(true) }, enabled = !u.checking && !u.installing) { Text(vm.tr("set_update_check")) }
                // Install appears only for an available update that has not been installed yet.
                if (u.available && u.installedTo == null) SolidButton(vm.tr("set_update_install")) { vm.installUpdate() }
            }
        }

        // Only debug builds show the plan switch, which sets any plan directly without billing.
        if (vm.platform.isDebug) {
            item { SectionHeader("Debug") }
            item { Buttons { for (pl in PremiumPlan.entries) FilterChip(vm.premiumPlan == pl, { vm.applyPremiumPlan(pl) }, { Text(pl.name) }) } }
        }
    }
}

// A card with a status line, an optional notice and a row of buttons.
@Composable
private fun InfoCard(text: String, notice: String?, buttons: @Composable () -> Unit) {
    val p = LocalPalette.current
    AppCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), radius = 16.dp) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text, color = p.ink, style = MaterialTheme.typography.titleMedium)
            if (notice != null) Text(notice, color = p.ink2, style = MaterialTheme.typography.bodyMedium)
            // A bare Modifier is passed here to drop the default horizontal padding, since the
            // card already pads its content.
            Buttons(Modifier, buttons)
        }
    }
}

@Composable
private fun Buttons(modifier: Modifier = Modifier.padding(horizontal = 16.dp), content: @Composable () -> Unit) {
    // FlowRow wraps the chips and buttons onto more lines when they do not fit one row.
    FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
}
