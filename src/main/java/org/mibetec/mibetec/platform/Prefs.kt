package org.mibetec.mibetec.platform

/** Persistent key-value settings; every put is saved at once. */
interface Prefs {
    fun getString(k: String): String?
    /** A null value removes the key. */
    fun putString(k: String, v: String?)
    fun getInt(k: String, d: Int = 0): Int
    fun putInt(k: String, v: Int)
    fun getLong(k: String, d: Long = 0): Long
    fun putLong(k: String, v: Long)
    fun getBool(k: String, d: Boolean = false): Boolean
    fun putBool(k: String, v: Boolean)
}
