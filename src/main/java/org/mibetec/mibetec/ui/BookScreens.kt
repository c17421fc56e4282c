/*
 * The reading list and a book's notes, drawn through BookListScreenItem and BookScreenItem; a book
 * leads on to its quiz and its plot exercise.
 */
package org.mibetec.mibetec.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.mibetec.mibetec.AppViewModel
import org.mibetec.mibetec.Route

// =====================================================================
// Obsah
// =====================================================================

@Composable
fun BookListScreen(vm: AppViewModel) {
    val books = vm.content.books
    DetailScaffold(vm, vm.tr("books_title"), vm.tr("books_sub")) { pad ->
        LazyColumn(contentPadding = pad) {
            // The value of tick is read and not used. If it is snapshot state, this read makes the
            // list content run again when tick changes.
            vm.tick
            // When BookListKey yields null, the item's index becomes its key.
            items(books.size, { BookListKey(books[it]) ?: it }, BookListContentType({ null }, books)) {
                // BookListScreenItem returns a function that takes the item scope and the index
                // and draws that row.
                BookListScreenItem(books, vm)(this, it)
            }
        }
    }
}

// =====================================================================
// Detail dila — jeden Card s prózou
// =====================================================================

@Composable
fun BookScreen(vm: AppViewModel, id: String) {
    // An id that is not in the content draws nothing.
    val book = vm.content.book(id) ?: return
    val notes = book.arr("notes")
    // The subtitle is the translation of the key stored under "subKey" in the book.
    DetailScaffold(vm, book.str("title"), vm.tr(book.str("subKey")), trailing = {
        PillButton(vm.tr("book_quiz"), PhIcons.CheckCircle) { vm.go(Route.BookQuiz(id)) }
        Spacer(Modifier.width(8.dp))
        PillButton(vm.tr("book_plot"), PhIcons.Book) { vm.go(Route.BookPlot(id)) }
        Spacer(Modifier.width(8.dp))
    }) { pad ->
        LazyColumn(contentPadding = pad) {
            // Notes are keyed the same way: BookKey, or the index when it gives null.
            items(notes.size, { BookKey(notes[it]) ?: it }, BookContentType({ null }, notes)) {
                BookScreenItem(notes)(this, it)
            }
        }
    }
}
