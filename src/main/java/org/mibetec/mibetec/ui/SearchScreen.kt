/*
 * The search overlay: a field bound to vm.searchQuery and the lessons and books whose title or
 * subtitle contain it, each drawn by SearchScreenItem.
 */
package org.mibetec.mibetec.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import org.mibetec.mibetec.AppViewModel

// =====================================================================
// Hledání (výsledky = NavRow)
// =====================================================================

@Composable
fun SearchScreen(vm: AppViewModel) {
    // The query is trimmed only for matching; the field still shows what was typed, spaces
    // included.
    val q = vm.searchQuery.trim()
    // An empty or all-space query lists nothing and also suppresses the "no results" line.
    val hits = if (q.isEmpty()) emptyList() else
        (vm.content.allLessons().map { (page, l) -> Hit(vm.tr(l.str("titleKey")), vm.tr(l.str("subKey")), page) } +
            vm.content.books.map { Hit(it.str("title"), vm.tr(it.str("subKey")), it.str("page").ifEmpty { "book_" + it.str("id") }) })
            .filter { it.title.contains(q, true) || it.sub.contains(q, true) }
    val focus = remember { FocusRequester() }
    // Keyed on Unit, this runs once when the screen enters composition and puts the cursor in the
    // field.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Box(Modifier.fillMaxSize().background(LocalPalette.current.paper), contentAlignment = Alignment.TopCenter) {
        Column(Modifier.widthIn(max = 760.dp).fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(vm.searchQuery, { vm.searchQuery = it }, Modifier.weight(1f).focusRequester(focus), singleLine = true,
                    placeholder = { Text(vm.tr("search_title")) },
                    leadingIcon = { Icon(PhIcons.MagnifyingGlass, null) })
                IconButton({ vm.searchOpen = false }) { Icon(PhIcons.X, vm.tr("search_close")) }
            }
            if (q.isNotEmpty() && hits.isEmpty()) Text(vm.tr("search_none"), Modifier.padding(20.dp), color = LocalPalette.current.ink2)
            LazyColumn {
                // Each row is keyed by SearchKey for its hit, with the index as the key when that
                // gives null.
                items(hits.size, { SearchKey(hits[it]) ?: it }, SearchContentType({ null }, hits)) {
                    SearchScreenItem(hits, vm)(this, it)
                }
            }
        }
    }
}
