/*
 * Sets up the app's top-level Compose UI. It supplies theme values from the view model through
 * composition locals and runs startup tasks once. It animates between screens by route, draws the
 * search overlay and dialogs above the screen, and maps the system back press to whichever layer
 * is open on top.
 */
package org.mibetec.mibetec

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay
import org.mibetec.mibetec.data.Accent
import org.mibetec.mibetec.ui.LocalAccent
import org.mibetec.mibetec.ui.LocalDisplayFont
import org.mibetec.mibetec.ui.LocalPalette
import org.mibetec.mibetec.ui.OnboardingDialog
import org.mibetec.mibetec.ui.PaywallDialog
import org.mibetec.mibetec.ui.GradAiDialog
import org.mibetec.mibetec.ui.LeaderboardDialog
import org.mibetec.mibetec.ui.StreakDialog
import org.mibetec.mibetec.ui.SchoolPickerDialog

@Composable
private fun Themed(vm: AppViewModel, accent: Accent, content: @Composable () -> Unit) {
    // The palette is read once, so the locals and themedBody receive the same instance during this
    // composition.
    val palette = vm.palette
    CompositionLocalProvider(
        LocalPalette provides palette,
        LocalAccent provides accent,
        LocalDisplayFont provides vm.platform.displayFont,
    ) {
        themedBody(palette, accent, vm, content)
    }
}

/** Live theme: follows the palette stored in the view model. */
@Composable
fun MibetecApp(vm: AppViewModel) {
    // The accent is taken from the stored palette, so changing vm.palette also changes the accent.
    Themed(vm, vm.palette.accent) { MibetecAppBody(vm) }
}

/**
 * Handle system back. Returns true when the app consumed the event (closed a
 * dialog or navigated back a level) so the OS doesn't also close the activity.
 * Priority is roughly "what's on top of the screen first".
 */
fun AppViewModel.handleBack(): Boolean = when {
    // Tutorial is handled first so back closes it.
    tutorialOpen -> { completeTutorial(); true }
    // Only the first matching branch runs, so each back press closes one layer. For example, with
    // both the leaderboard and the paywall open, the first press closes the leaderboard and the
    // second closes the paywall.
    schoolPickerOpen -> { closeSchoolPicker(); true }
    gradAiOpen -> { closeGradAi(); true }
    leaderboardOpen -> { closeLeaderboard(); true }
    streakModal != null -> { dismissStreakModal(); true }
    premiumCelebrationPlan != null -> { dismissPremiumCelebration(); true }
    paywallReason != null -> { closePaywall(); true }
    searchOpen -> { searchOpen = false; true }
    // This is the only false result: nothing is open and there is no earlier level to return to.
    !canGoBack -> false           // top-level tab → let the OS close the app
    else -> { back(); true }
}

/** The theme-wrapped app body: routing, overlays and dialogs. */
@Composable
private fun MibetecAppBody(vm: AppViewModel) {
    // Keyed on Unit, this runs when the body first enters composition, not on each recomposition.
    // The steps run in order, so the paywall check comes at least 700 ms later.
    LaunchedEffect(Unit) {
        // Silent update check on launch.
        vm.checkUpdate(false)
        // Sync the account state.
        vm.syncAccount(false)
        // After a short delay, maybe show the launch paywall.
        delay(700)
        vm.maybeShowLaunchPaywall()
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // During a transition the content lambda is called for both the outgoing and the incoming
        // route, so routeContent must render whichever route r it is given.
        AnimatedContent(
            targetState = vm.route,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = { vm.run { contentTransform() } },
            label = "screen",
        ) { r -> vm.routeContent(r) }

        // Search panel overlay.
        AnimatedVisibility(
            visible = vm.searchOpen,
            enter = fadeIn(tween(160)),
            exit = fadeOut(tween(120)),
        ) { vm.searchOverlay() }

        // Modals / sheets (conditionally onscreen).
        PaywallDialog(vm)
        StreakDialog(vm)
        LeaderboardDialog(vm)
        GradAiDialog(vm)
        SchoolPickerDialog(vm)
        // Later children of the Box draw on top, so this dialog appears above the earlier ones
        // when several are shown.
        OnboardingDialog(vm)
    }

}
