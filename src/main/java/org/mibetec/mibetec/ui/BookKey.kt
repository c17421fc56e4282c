/*
 * Key function for book detail items that maps every item, including null, to null.
 */
package org.mibetec.mibetec.ui

// =====================================================================
// Detail dila — jeden Card s prózou
// =====================================================================

object BookKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
