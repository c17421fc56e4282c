/*
 * Turns an item-based content-type function into an index-based one; index must lie within items.
 */
package org.mibetec.mibetec.ui

class SearchContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
