/*
 * Renders one row of the book list. It reads the J entry at the given index and builds a book
 * route from the entry's id. It then shows a NavRow that navigates to that route on click.
 */
package org.mibetec.mibetec.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.mibetec.mibetec.AppViewModel
import org.mibetec.mibetec.Route
import org.mibetec.mibetec.data.J

class BookListScreenItem(
    private val items: List<Any>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        run {
            val entry = items[index] as J
            // The `!!` throws if the entry has no id, because the route cannot be built without
            // one.
            val id = entry.str("id")!!
            val route = Route.Book(id)
            NavRow(
                entry.str("title"), vm.tr(entry.str("subKey")),
                badge = vm.progress.bookQuiz(id) && vm.progress.bookPlot(id),
                locked = vm.isRouteLocked(route),
                onClick = remember(vm, route) { { vm.go(route) } },
            )
        }
    }
}
