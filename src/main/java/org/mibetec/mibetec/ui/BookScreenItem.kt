/*
 * Renders one book-detail item. It takes the J note at the index and shows the note's title
 * as a section header. Below that comes a full-width, horizontally padded card holding the
 * note's lines.
 */
package org.mibetec.mibetec.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.mibetec.mibetec.data.J

class BookScreenItem(
    private val items: List<J>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val note = items[index]
        SectionHeader(note.str("title"))
        AppCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) { BookNoteLines(note = note)() }
    }
}
