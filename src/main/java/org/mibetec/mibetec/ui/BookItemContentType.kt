/*
 * Supplies a content-type function that returns null for every book item.
 */
package org.mibetec.mibetec.ui

val BookItemContentType: (Any?) -> Any? = { null }
