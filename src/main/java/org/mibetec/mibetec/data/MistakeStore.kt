/*
 * Wrong answers kept for review, as one JSON array in Prefs. An entry's id comes from its subject
 * and prompt, so answering the same question wrong again raises its count instead of adding a
 * row, and a right answer later finds the same id to resolve.
 */
package org.mibetec.mibetec.data

import org.json.JSONArray
import org.json.JSONObject
import org.mibetec.mibetec.platform.Prefs

data class Mistake(
    val id: String,
    val subjectKey: String,
    val topic: String,
    val prompt: String,
    val options: List<String>,
    val correct: Int,
    val answer: String,
    val expl: String,
    val count: Int,
)

class MistakeStore(private val prefs: Prefs) {

    fun entries(): List<Mistake> {
        val a = prefs.getString(KEY)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return emptyList()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { o ->
            val opts = o.optJSONArray("options")
            Mistake(
                o.optString("id"), o.optString("subjectKey"), o.optString("topic"), o.optString("prompt"),
                (0 until (opts?.length() ?: 0)).map { opts!!.optString(it) },
                o.optInt("correct"), o.optString("answer"), o.optString("expl"), o.optInt("count", 1),
            )
        }
    }

    private fun save(list: List<Mistake>) = prefs.putString(KEY, JSONArray(list.map { m ->
        JSONObject().put("id", m.id).put("subjectKey", m.subjectKey).put("topic", m.topic)
            .put("prompt", m.prompt).put("options", JSONArray(m.options)).put("correct", m.correct)
            .put("answer", m.answer).put("expl", m.expl).put("count", m.count)
    }).toString())

    /** A repeat keeps its place, takes the latest answer and counts one more. */
    fun record(subjectKey: String, topic: String, prompt: String, options: List<String>, correct: Int, answer: String, expl: String) {
        val id = mistakeId(subjectKey, prompt)
        val list = entries()
        val old = list.firstOrNull { it.id == id }
        save(
            if (old == null) list + Mistake(id, subjectKey, topic, prompt, options, correct, answer, expl, 1)
            else list.map { if (it.id == id) it.copy(answer = answer, count = it.count + 1) else it },
        )
    }

    /** True when an entry was removed. */
    fun resolve(id: String): Boolean {
        val list = entries()
        val rest = list.filter { it.id != id }
        if (rest.size == list.size) return false
        save(rest)
        return true
    }

    fun clear() = prefs.putString(KEY, null)

    companion object {
        private const val KEY = "mistakes"

        /** Stable across runs: String.hashCode is fixed by the language. */
        fun mistakeId(subjectKey: String, prompt: String): String =
            subjectKey + "_" + Integer.toHexString("$subjectKey\n$prompt".hashCode())
    }
}
