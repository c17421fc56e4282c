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
    private val items: List<J>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        val id = entry.str("id")
        val route = Route.Book(id)
        NavRow(
            entry.str("title"), vm.tr(entry.str("subKey")),
            badge = vm.progress.bookQuiz(id) && vm.progress.bookPlot(id),
            locked = vm.isRouteLocked(route),
            onClick = remember(vm, route) { { vm.go(route) } },
        )
    }
}
