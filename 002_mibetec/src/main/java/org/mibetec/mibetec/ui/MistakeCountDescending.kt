/*
 * Orders map entries by integer value, largest first.
 */
package org.mibetec.mibetec.ui

import java.util.Comparator

/**
 * Comparing b to a reverses natural order: values 2 and 5 sort 5 first.
 */
private val MistakeCountDescending = Comparator<Map.Entry<*, Int>> { a, b -> b.value.compareTo(a.value) }
