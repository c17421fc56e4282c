/*
 * Key function for search results that maps every item, including null, to null.
 */
package org.mibetec.mibetec.ui


object SearchKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
