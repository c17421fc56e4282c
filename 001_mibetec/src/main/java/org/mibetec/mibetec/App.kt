/*
 * Renders a route or the search screen inside animation scopes, theming each route with the accent
 * colour of its subject.
 */
package org.mibetec.mibetec

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.mibetec.mibetec.ui.SearchScreen

/* ───────────── animated content scopes ───────────── */

@Composable
private fun AnimatedContentScope.animatedRoute(vm: AppViewModel, route: Route) {
    val subject = route.subject
    // A route with no subject falls back to the palette accent; otherwise the subject's accent for
    // the current mode is used.
    val accent = subject?.accent(vm.mode) ?: vm.palette.accent
    Themed(vm, accent) { routeContent(route, vm) }
}

@Composable
private fun AnimatedVisibilityScope.searchContent(vm: AppViewModel) {
    // The full-size Box gives SearchScreen the whole animated area.
    Box(Modifier.fillMaxSize()) {
        SearchScreen(vm)
    }
}
