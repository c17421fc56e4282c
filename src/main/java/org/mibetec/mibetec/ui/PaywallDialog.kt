/*
 * The paywall: why it opened, the premium plans with checkout, sign-in first when signed out, the
 * pending checkout, restore and billing messages; after an unlock the premium celebration instead.
 * DialogFrame and DialogButton here are the frame and button of every dialog in this package.
 */
package org.mibetec.mibetec.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.mibetec.mibetec.AppViewModel
import org.mibetec.mibetec.data.PremiumPlan

@Composable
fun PaywallDialog(vm: AppViewModel) {
    val p = LocalPalette.current
    // The celebration takes precedence, and the return keeps the paywall from being drawn along
    // with it.
    vm.premiumCelebrationPlan?.let { plan ->
        DialogFrame(vm, vm.tr("prem_celebrate_title"), vm::dismissPremiumCelebration) {
            Icon(PhIcons.Sparkle, null, Modifier.size(40.dp), tint = LocalAccent.current.solid)
            Text(vm.fmt("prem_celebrate_body", vm.tr("prem_plan_" + plan.name.lowercase())), color = p.ink2)
            DialogButton(vm.tr("prem_celebrate_ok"), onClick = vm::dismissPremiumCelebration)
        }
        return
    }
    // With no reason set, the paywall is closed and nothing is drawn.
    val reason = vm.paywallReason ?: return
    // The reason picks both texts: GENERAL gives the title key "paywall_general" and the body key
    // "paywall_general_body".
    val key = "paywall_" + reason.name.lowercase()
    DialogFrame(vm, vm.tr(key), vm::closePaywall) {
        Text(vm.tr(key + "_body"), color = p.ink2)
        // Read once, so the branch below and the restore check at the end see the same value.
        val pending = vm.pendingCheckoutUrl
        // The first matching case wins, in this order: busy, then pending checkout, then sign-in,
        // then the plan list.
        when {
            vm.billingBusy || vm.account.busy -> {
                CircularProgressIndicator(Modifier.size(28.dp).align(Alignment.CenterHorizontally),
                    color = LocalAccent.current.solid)
                // A sign-in left unfinished in the browser never answers; it can be given up here.
                if (vm.account.busy) TextButton(vm::cancelAccountAuth) { Text(vm.tr("account_cancel"), color = p.ink2) }
            }
            pending != null -> {
                Text(vm.tr("prem_pending_text"), color = p.ink)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // This makes the same call as restore; the pending state ends only through
                    // what the billing refresh reports or through cancel.
                    DialogButton(vm.tr("prem_check_paid")) { vm.refreshBillingStatus(true) }
                    DialogButton(vm.tr("prem_reopen"), solid = false, onClick = vm::reopenPendingCheckout)
                }
                TextButton(vm::cancelPendingCheckout) { Text(vm.tr("prem_cancel_checkout"), color = p.ink2) }
            }
            // Checkout waits for the sign-in and resumes by itself once it completes.
            vm.paywallNeedsSignIn -> {
                Text(vm.tr("prem_signin_text"), color = p.ink)
                DialogButton(vm.tr("prem_signin_btn")) {
                    vm.signInWithOAuth("google", vm.content.supabaseUrl, vm.content.supabaseKey)
                }
            }
            else -> for (plan in PremiumPlan.entries.filter { it.isPremium }) {
                val n = plan.name.lowercase()
                Row(Modifier.fillMaxWidth().background(p.sunken, RoundedCornerShape(14.dp)).padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(vm.tr("prem_plan_$n"), color = p.ink, style = MaterialTheme.typography.titleSmall)
                        Text(vm.tr("prem_price_$n"), color = p.ink2, style = MaterialTheme.typography.bodySmall)
                    }
                    DialogButton(vm.tr("prem_buy")) { vm.startCheckout(plan) }
                }
            }
        }
        // An error and a message can show together, with the error first.
        vm.billingErrorKey?.let { Text(vm.tr(it), color = p.error) }
        vm.billingMessageKey?.let { Text(vm.tr(it), color = p.ink2) }
        // Restore is hidden during a pending checkout because "check paid" above already makes the
        // same refresh call.
        if (pending == null) {
            TextButton({ vm.refreshBillingStatus(true) }) { Text(vm.tr("prem_restore"), color = p.ink2) }
        }
    }
}

/** Card over a scrim with the title and a close icon; the close icon and the scrim call [onClose]. */
@Composable
internal fun DialogFrame(vm: AppViewModel, title: String, onClose: () -> Unit,
                         content: @Composable ColumnScope.() -> Unit) {
    val p = LocalPalette.current
    // The close icon and AppDialog both take onClose, so both end the dialog through the same
    // callback.
    AppDialog(onClose) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = p.ink, style = MaterialTheme.typography.titleLarge
                .copy(fontFamily = LocalDisplayFont.current))
            IconButton(onClose) { Icon(PhIcons.X, vm.tr("dlg_close"), tint = p.ink2) }
        }
        // The content runs in the ColumnScope given by the parameter's receiver type, which is
        // what lets callers use align(Alignment.CenterHorizontally).
        content()
    }
}

@Composable
internal fun DialogButton(text: String, solid: Boolean = true, enabled: Boolean = true, onClick: () -> Unit) {
    // The solid style uses the shared solid colours. The outlined style sets its text colour to
    // ink instead.
    if (solid) Button(onClick, enabled = enabled, shape = RoundedCornerShape(11.dp), colors = solidButtonColors()) { Text(text) }
    else OutlinedButton(onClick, enabled = enabled, shape = RoundedCornerShape(11.dp)) {
        Text(text, color = LocalPalette.current.ink)
    }
}
