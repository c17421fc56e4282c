/*
 * Key function for book detail items that maps every item, including null, to null.
 */
package org.mibetec.mibetec.ui


object BookKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
