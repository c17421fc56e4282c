/*
 * Builds the app's root composable from a view model that supplies the accent, palette, colour
 * mode and platform font. MibetecApp wraps everything in a Material theme built from that state,
 * then fills the screen with a background-coloured Surface that hosts MibetecAppBody.
 * bodyTransition chooses the animation between two routes: a plain crossfade when both are root
 * routes, otherwise a fade with a horizontal slide whose direction follows vm.navigatingForward.
 * Lambdas at the end turn an Int into the matching per-course lesson route.
 */
package org.mibetec.mibetec

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.mibetec.mibetec.data.Accent
import org.mibetec.mibetec.data.ColorMode
import org.mibetec.mibetec.ui.appTypography

@Composable
fun MibetecApp(vm: AppViewModel) {
    // The accent is read from the view model here, and Themed passes it into the theme.
    Themed(vm, vm.accent) { mibetecAppContent(vm) }
}

@Composable
private fun Themed(
    vm: AppViewModel,
    accent: Accent,
    content: @Composable () -> Unit
) {
    val palette = vm.palette
    // Only ColorMode.Dark selects the dark base; every other mode falls back to the light scheme.
    // In dark mode, content on accent colours uses palette.paper instead of white.
    val dark = vm.mode == ColorMode.Dark
    val base = if (dark) darkColorScheme() else lightColorScheme()
    // Map the app palette and accent onto the Material roles; roles not set keep the base scheme's values.
    val scheme = base.copy(
        primary = accent.text,
        onPrimary = if (dark) palette.paper else Color.White,
        primaryContainer = accent.soft,
        onPrimaryContainer = palette.ink,
        secondary = accent.text,
        onSecondary = if (dark) palette.paper else Color.White,
        secondaryContainer = accent.soft,
        onSecondaryContainer = palette.ink,
        tertiary = palette.warning,
        onTertiary = if (dark) palette.paper else Color.White,
        background = palette.paper,
        onBackground = palette.ink,
        surface = palette.paper,
        onSurface = palette.ink,
        surfaceVariant = palette.sunken,
        onSurfaceVariant = palette.ink2,
        surfaceContainerLowest = palette.surface,
        surfaceContainerLow = palette.surface,
        surfaceContainer = palette.surface,
        surfaceContainerHigh = palette.surface,
        surfaceContainerHighest = palette.sunken,
        outline = palette.ink3,
        outlineVariant = palette.line,
        error = palette.error,
        onError = Color.White,
        errorContainer = palette.errorSoft,
        onErrorContainer = palette.ink,
    )
    // The typography follows the platform's display font, so content gets both the mapped colours
    // and the fonts.
    MaterialTheme(colorScheme = scheme, typography = appTypography(vm.platform.displayFont), content = content)
}

@Composable
private fun mibetecAppContent(vm: AppViewModel) {
    // The Surface takes the scheme's background, which is palette.paper.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        MibetecAppBody(vm)
    }
}

private fun bodyTransition(vm: AppViewModel, scope: AnimatedContentTransitionScope<Route>): ContentTransform {
    val root = scope.targetState.isRoot && scope.initialState.isRoot
    // Slide offsets are fractions of the full width. With a width of 1000 px, forward navigation
    // brings the new screen in from 200 px right while the old one leaves 125 px left; back
    // navigation mirrors this.
    return when {
        // Moving between two root routes only crossfades (180 ms in, 140 ms out), with no slide.
        root -> fadeIn(tween(180)) togetherWith fadeOut(tween(140))
        // Forward navigation slides in from the right, back navigation from the left.
        vm.navigatingForward -> (fadeIn(tween(220)) + slideInHorizontally(tween(220)) { it / 5 }) togetherWith
            (fadeOut(tween(150)) + slideOutHorizontally(tween(150)) { -it / 8 })
        else -> (fadeIn(tween(220)) + slideInHorizontally(tween(220)) { -it / 8 }) togetherWith
            (fadeOut(tween(150)) + slideOutHorizontally(tween(150)) { it / 5 })
    }
}

// Route factories for the per-course lesson screens.
private val net2LessonRoute: (Int) -> Route = { Route.Net2Lesson(it) }

private val net3LessonRoute: (Int) -> Route = { Route.Net3Lesson(it) }
private val net4LessonRoute: (Int) -> Route = { Route.Net4Lesson(it) }
/**
 * The hw factories follow the same pattern as the net ones, passing the Int unchanged to the route
 * constructor.
 */
private val hw2LessonRoute: (Int) -> Route = { Route.Hw2Lesson(it) }
private val hw3LessonRoute: (Int) -> Route = { Route.Hw3Lesson(it) }
private val hw4LessonRoute: (Int) -> Route = { Route.Hw4Lesson(it) }
