/*
 * Turns an item-based content-type function into an index-based one; index must lie within items.
 */
package org.mibetec.mibetec.ui

class BookListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
