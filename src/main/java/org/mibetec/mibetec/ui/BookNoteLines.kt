/*
 * Draws a note's "lines" strings as a padded column of text. A divider sits between consecutive
 * lines, but never before the first line or after the last one.
 */
package org.mibetec.mibetec.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.mibetec.mibetec.data.J

internal class BookNoteLines(
    private val note: J,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(16.dp)) {
            // An empty list still leaves the padded column, with nothing inside it.
            val lines = note.strs("lines")
            for ((i, line) in lines.withIndex()) {
                // The `i > 0` check puts a divider above every line except the first, so three
                // lines give two dividers.
                if (i > 0) HorizontalDivider(
                    color = LocalPalette.current.line,
                    modifier = Modifier.padding(vertical = 10.dp))
                Text(line, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}
