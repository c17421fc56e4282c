/*
 * Key function for the book list that maps every item, including null, to null.
 */
package org.mibetec.mibetec.ui


object BookListKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
