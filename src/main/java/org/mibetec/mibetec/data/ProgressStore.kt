/*
 * Local progress and settings over Prefs. Every completed exercise is one id in a single set
 * ("net:3", "en1:2", "course:<prefix>:4", "german:0:2", "bookquiz:rur"), saved as a JSON array,
 * so counting, cloud merge and sync work on the same set. Each mark runs `onMark` afterwards, even
 * for an exercise done before: a repeat still counts as a completed exercise.
 */
package org.mibetec.mibetec.data

import org.json.JSONArray
import org.mibetec.mibetec.platform.Prefs

/**
 * The completed set is read from Prefs once, when the store is built. Later writes to the
 * "completed" key from anywhere else are not seen here, and this store's next save overwrites
 * them.
 */
class ProgressStore(private val prefs: Prefs) {

    /** Set by AppViewModel; runs after every mark. */
    var onMark: (() -> Unit)? = null

    /**
     * A missing or unknown stored name falls back to Light; lang below falls back to CS the same
     * way.
     */
    var mode: ColorMode
        get() = ColorMode.entries.firstOrNull { it.name == prefs.getString("mode") } ?: ColorMode.Light
        set(v) = prefs.putString("mode", v.name)
    var lang: UiLang
        get() = UiLang.entries.firstOrNull { it.name == prefs.getString("lang") } ?: UiLang.CS
        set(v) = prefs.putString("lang", v.name)
    var schoolType: String
        get() = prefs.getString("school_type") ?: "all"
        set(v) = prefs.putString("school_type", v)
    var schoolConfigured: Boolean
        get() = prefs.getBool("school_configured")
        set(v) = prefs.putBool("school_configured", v)
    /**
     * Stored as a JSON array. Reading goes through readSet, so duplicates and empty strings drop
     * out and a corrupt value reads as an empty set.
     */
    var customSubjects: Set<String>
        get() = readSet("custom_subjects")
        set(v) = prefs.putString("custom_subjects", JSONArray(v.toList()).toString())
    var tutorialSeen: Boolean
        get() = prefs.getBool("tutorial_seen")
        set(v) = prefs.putBool("tutorial_seen", v)
    var seenCommit: String?
        get() = prefs.getString("seen_commit")
        set(v) = prefs.putString("seen_commit", v)

    /**
     * A LinkedHashSet keeps insertion order, so the saved array lists ids in the order they were
     * first added, with merged cloud ids after the local ones. All marks, merges and saves go
     * through this one in-memory set.
     */
    private val done = LinkedHashSet(readSet("completed"))

    /**
     * A value that is not a valid JSON array gives an empty set instead of throwing. Example:
     * ["net:3","","net:3"] reads as {"net:3"}.
     */
    private fun readSet(k: String): Set<String> {
        val a = prefs.getString(k)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return emptySet()
        return (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() }.toSet()
    }

    /**
     * Each save writes the whole set again, not only the new id.
     */
    private fun save() = prefs.putString("completed", JSONArray(done.toList()).toString())

    /**
     * toSet returns a new set, so callers get a snapshot that later marks do not change.
     */
    fun completedIds(): Set<String> = done.toSet()

    /** Union with ids from elsewhere (cloud); true when anything was added. */
    fun mergeCompletedIds(ids: Set<String>): Boolean {
        // addAll is true only if at least one id was new. With done = {"net:1"} and ids =
        // {"net:1","hw:2"}, only hw:2 is added and saved, and the result is true. If every id is
        // already known, nothing is written. Merging never runs onMark.
        if (!done.addAll(ids)) return false
        save()
        return true
    }

    private fun has(id: String) = id in done

    /**
     * Prefs is written only for a new id, but onMark runs either way, so a repeated exercise still
     * reaches the listener.
     */
    private fun mark(id: String) {
        if (done.add(id)) save()
        // Runs after the save, so the listener already sees the id in completedIds.
        onMark?.invoke()
    }

    /**
     * Each pair builds one key "<tag>:<id>", and the check and the mark for a subject must use the
     * same tag. For example, markNet(3) stores "net:3" and netDone(3) finds it. A different tag,
     * even for the same number, is a separate exercise.
     */
    fun netDone(id: Int) = has("net:$id")
    fun markNet(id: Int) = mark("net:$id")
    fun hwDone(id: Int) = has("hw:$id")
    fun markHw(id: Int) = mark("hw:$id")
    fun onDone(id: Int) = has("on:$id")
    fun markOn(id: Int) = mark("on:$id")
    fun on2Done(id: Int) = has("on2:$id")
    fun markOn2(id: Int) = mark("on2:$id")
    fun on3Done(id: Int) = has("on3:$id")
    fun markOn3(id: Int) = mark("on3:$id")
    fun on4Done(id: Int) = has("on4:$id")
    fun markOn4(id: Int) = mark("on4:$id")
    fun litDone(id: Int) = has("lit:$id")
    fun markLit(id: Int) = mark("lit:$id")
    fun lit2Done(id: Int) = has("lit2:$id")
    fun markLit2(id: Int) = mark("lit2:$id")
    fun lit3Done(id: Int) = has("lit3:$id")
    fun markLit3(id: Int) = mark("lit3:$id")
    fun lit4Done(id: Int) = has("lit4:$id")
    fun markLit4(id: Int) = mark("lit4:$id")
    fun chemDone(id: Int) = has("chem:$id")
    fun markChem(id: Int) = mark("chem:$id")
    fun bioDone(id: Int) = has("bio:$id")
    fun markBio(id: Int) = mark("bio:$id")
    fun fyzDone(id: Int) = has("fyz:$id")
    fun markFyz(id: Int) = mark("fyz:$id")
    fun fyz2Done(id: Int) = has("fyz2:$id")
    fun markFyz2(id: Int) = mark("fyz2:$id")
    fun fyz3Done(id: Int) = has("fyz3:$id")
    fun markFyz3(id: Int) = mark("fyz3:$id")
    fun fyz4Done(id: Int) = has("fyz4:$id")
    fun markFyz4(id: Int) = mark("fyz4:$id")
    fun mat0Done(id: Int) = has("mat0:$id")
    fun markMat0(id: Int) = mark("mat0:$id")
    fun matDone(id: Int) = has("mat:$id")
    fun markMat(id: Int) = mark("mat:$id")
    fun mat2Done(id: Int) = has("mat2:$id")
    fun markMat2(id: Int) = mark("mat2:$id")
    fun mat3Done(id: Int) = has("mat3:$id")
    fun markMat3(id: Int) = mark("mat3:$id")
    fun mat4Done(id: Int) = has("mat4:$id")
    fun markMat4(id: Int) = mark("mat4:$id")
    fun tgDone(id: Int) = has("tg:$id")
    fun markTg(id: Int) = mark("tg:$id")
    fun tg2Done(id: Int) = has("tg2:$id")
    fun markTg2(id: Int) = mark("tg2:$id")
    fun tg3Done(id: Int) = has("tg3:$id")
    fun markTg3(id: Int) = mark("tg3:$id")
    fun tg4Done(id: Int) = has("tg4:$id")
    fun markTg4(id: Int) = mark("tg4:$id")
    fun pgDone(id: Int) = has("pg:$id")
    fun markPg(id: Int) = mark("pg:$id")
    fun pg2Done(id: Int) = has("pg2:$id")
    fun markPg2(id: Int) = mark("pg2:$id")
    fun pg3Done(id: Int) = has("pg3:$id")
    fun markPg3(id: Int) = mark("pg3:$id")
    fun pg4Done(id: Int) = has("pg4:$id")
    fun markPg4(id: Int) = mark("pg4:$id")
    fun swDone(id: Int) = has("sw:$id")
    fun markSw(id: Int) = mark("sw:$id")
    fun sw2Done(id: Int) = has("sw2:$id")
    fun markSw2(id: Int) = mark("sw2:$id")
    fun sw3Done(id: Int) = has("sw3:$id")
    fun markSw3(id: Int) = mark("sw3:$id")
    fun sw4Done(id: Int) = has("sw4:$id")
    fun markSw4(id: Int) = mark("sw4:$id")
    fun csDone(id: Int) = has("cs:$id")
    fun markCs(id: Int) = mark("cs:$id")
    fun cs2Done(id: Int) = has("cs2:$id")
    fun markCs2(id: Int) = mark("cs2:$id")
    fun cs3Done(id: Int) = has("cs3:$id")
    fun markCs3(id: Int) = mark("cs3:$id")
    fun cs4Done(id: Int) = has("cs4:$id")
    fun markCs4(id: Int) = mark("cs4:$id")
    /**
     * The year becomes part of the tag, so markEn(1, 2) stores "en1:2" and enDone(2, 2) does not
     * see it.
     */
    fun enDone(year: Int, id: Int) = has("en$year:$id")
    fun markEn(year: Int, id: Int) = mark("en$year:$id")
    fun deDone(year: Int, id: Int) = has("de$year:$id")
    fun markDe(year: Int, id: Int) = mark("de$year:$id")
    /** `prefix` is a course key ("net2") or `Content.coursePrefix(code, year)`, the same string both ways. */
    fun courseDone(prefix: String, id: Int) = has("course:$prefix:$id")
    /**
     * The parameter is named course, but the key has the same shape as in courseDone, so the same
     * prefix string must be passed to both.
     */
    fun markCourse(course: String, id: Int) = mark("course:$course:$id")
    fun germanDone(unit: Int, ex: Int) = has("german:$unit:$ex")
    fun markGerman(unit: Int, ex: Int) = mark("german:$unit:$ex")
    /**
     * Vocabulary has one id per unit and no exercise number, so a unit counts as done only once.
     */
    fun vocabDone(unit: Int) = has("vocab:$unit")
    fun markVocab(unit: Int) = mark("vocab:$unit")
    fun mluvDone(n: Int) = has("mluv:$n")
    fun markMluv(n: Int) = mark("mluv:$n")
    /**
     * Quiz and plot have separate ids, so one book can hold two completed entries.
     */
    fun bookQuiz(id: String) = has("bookquiz:$id")
    fun bookPlot(id: String) = has("bookplot:$id")
    fun markBookQuiz(id: String) = mark("bookquiz:$id")
    fun markBookPlot(id: String) = mark("bookplot:$id")
}
