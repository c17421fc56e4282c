/*
 * Wraps a JSONObject so content code reads fields without null checks or exceptions: each getter
 * falls back to an empty string, zero, false or an empty list, and arr and list turn nested arrays
 * into more wrappers.
 */
package org.mibetec.mibetec.data

import org.json.JSONArray
import org.json.JSONObject

/** Read-only view of a content object; absent or null fields read as empty values. */
class J(val obj: JSONObject) {
    fun str(k: String): String = strOrNull(k) ?: ""
    /**
     * A missing key and a JSON null both give null; a number or boolean comes back as its text, so
     * 3 reads as "3".
     */
    fun strOrNull(k: String): String? = if (obj.isNull(k)) null else obj.opt(k)?.toString()
    fun int(k: String, default: Int = 0): Int = obj.optInt(k, default)
    fun bool(k: String, default: Boolean = false): Boolean = obj.optBoolean(k, default)
    fun strs(k: String): List<String> = obj.optJSONArray(k)?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
    fun arr(k: String): List<J> = list(obj.optJSONArray(k))

    companion object {
        // Elements that are not objects are dropped, so the list can be shorter than the array.
        fun list(a: JSONArray?): List<J> =
            if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(::J) }
    }
}
