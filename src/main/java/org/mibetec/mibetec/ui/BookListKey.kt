/*
 * Key function for the book list that maps every item, including null, to null.
 */
package org.mibetec.mibetec.ui

// =====================================================================
// Obsah
// =====================================================================

object BookListKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
