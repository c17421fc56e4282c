/*
 * Renders one search hit as a NavRow. It resolves the hit's target page to a route, uses that
 * route to decide the lock state, and opens the page on click.
 */
package org.mibetec.mibetec.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.mibetec.mibetec.AppViewModel
import org.mibetec.mibetec.routeFromPage

class SearchScreenItem(
    private val items: List<Hit>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val hit = items[index]
        val route = routeFromPage(hit.target)
        // A route lock shows only when the hit is not locked itself and its target resolves to
        // a route.
        val locked = !hit.locked && route != null && vm.isRouteLocked(route)
        NavRow(hit.title, hit.sub,
            locked = locked,
            lockedAd = hit.locked,
            onClick = if (hit.locked) null else remember(vm, hit) { { vm.openPage(hit.target) } },
        )
    }
}
