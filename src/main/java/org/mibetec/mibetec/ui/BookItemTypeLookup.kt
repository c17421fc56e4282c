package org.mibetec.mibetec.ui

import org.mibetec.mibetec.data.J

// Maps a lazy-list index to the content type of the book entry at that position.
fun BookItemTypeLookup(items: List<J>): (Int) -> Any? =
  BookItemContentType.let { bodyContentType ->
    { index -> bodyContentType(items[index]) }
  }
