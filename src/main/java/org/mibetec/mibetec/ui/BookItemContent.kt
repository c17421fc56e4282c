/*
 * Renders one book entry in a lazy list: a section header from its title, then a padded full-width
 * card showing its text lines.
 */
package org.mibetec.mibetec.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.mibetec.mibetec.data.J

/**
 * Indexes the list directly, so index must lie within the list's bounds.
 */
val BookItemContent: @Composable LazyItemScope.(List<J>, Int) -> Unit = { items, index ->
  val item = items[index]
  SectionHeader(item.str("title"))
  AppCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
    Column(Modifier.padding(16.dp)) {
      item.strs("lines").forEachIndexed { j, ln ->
        if (j > 0) HorizontalDivider(Modifier.padding(vertical = 10.dp), color = LocalPalette.current.line)
        androidx.compose.material3.Text(ln, style = MaterialTheme.typography.bodyLarge)
      }
    }
  }
}
