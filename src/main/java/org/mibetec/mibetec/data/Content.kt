package org.mibetec.mibetec.data

import org.json.JSONObject

/**
 * The study content and UI strings, read once from the resources `content/`*.json:
 * lessons.json (every lesson list by name: net, net2.., en1.., de1.., ...), main.json (subjects, schoolTypes,
 * changelog, courses, mluvnice, germanUnits), books.json, and the strings files (`{"key": {"cs": .., "en": ..}}`).
 */
class Content private constructor(
    private val lists: JSONObject,
    private val main: JSONObject,
    private val strings: Map<String, JSONObject>,
    val books: List<J>,
) {
    companion object {
        private val STRING_FILES = listOf("core", "screens", "exercises", "dialogs", "video", "account", "services")

        private fun read(name: String): JSONObject =
            Content::class.java.getResourceAsStream("/content/$name.json")
                ?.use { JSONObject(it.readBytes().toString(Charsets.UTF_8)) } ?: JSONObject()

        fun load(): Content {
            val strings = HashMap<String, JSONObject>()
            for (f in STRING_FILES) {
                val o = read("strings_$f")
                for (k in o.keySet()) o.optJSONObject(k)?.let { strings[k] = it }
            }
            return Content(read("lessons"), read("main"), strings, J.list(read("books").optJSONArray("books")))
        }

        /** Progress prefix of a course year when the year gives none, e.g. ("elk", 2) -> "elk2". */
        fun coursePrefix(code: String, year: Int): String = "$code$year"
    }

    /** Text of a key in [lang], else in Czech, else the key itself; null or "" gives "". */
    fun tr(key: String?, lang: UiLang): String {
        if (key.isNullOrEmpty()) return ""
        val o = strings[key] ?: return key
        return o.optString(lang.code).ifEmpty { o.optString(UiLang.CS.code) }.ifEmpty { key }
    }

    fun fmt(key: String, lang: UiLang, vararg args: Any): String = String.format(tr(key, lang), *args)

    /** Backend base address: -Dmibetec.backend, else env MIBETEC_BACKEND, else the local stub. */
    val supabaseUrl: String = (System.getProperty("mibetec.backend") ?: System.getenv("MIBETEC_BACKEND"))
        ?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: "http://127.0.0.1:8787"

    /** The backend's public client key: -Dmibetec.backendKey, else env MIBETEC_BACKEND_KEY. */
    val supabaseKey: String = System.getProperty("mibetec.backendKey") ?: System.getenv("MIBETEC_BACKEND_KEY") ?: "local-anon-key"

    val changelog: List<J> = J.list(main.optJSONArray("changelog"))
    val subjects: List<J> = J.list(main.optJSONArray("subjects"))
    val schoolTypes: List<J> = J.list(main.optJSONArray("schoolTypes"))
    fun schoolType(id: String?): J? = schoolTypes.firstOrNull { it.str("id") == id }
    val mluvnice: List<J> = J.list(main.optJSONArray("mluvnice"))
    val germanUnits: List<J> = J.list(main.optJSONArray("germanUnits"))
    fun book(id: String): J? = books.firstOrNull { it.str("id") == id }

    /** A lesson list by its name in lessons.json (empty when absent). */
    private fun list(name: String): List<J> = J.list(lists.optJSONArray(name))
    private fun List<J>.byId(id: Int): J? = firstOrNull { it.int("id") == id }

    val netLessons = list("net"); fun netLesson(id: Int) = netLessons.byId(id)
    val hw = list("hw"); fun hwLesson(id: Int) = hw.byId(id)
    /** Years 2-4 of networks and hardware: course net2..net4, hw2..hw4. */
    fun itLessons(course: String) = list(course)
    fun itLesson(course: String, id: Int) = list(course).byId(id)
    val on = list("on"); fun onLesson(id: Int) = on.byId(id)
    val on2 = list("on2"); fun on2Lesson(id: Int) = on2.byId(id)
    val on3 = list("on3"); fun on3Lesson(id: Int) = on3.byId(id)
    val on4 = list("on4"); fun on4Lesson(id: Int) = on4.byId(id)
    val lit = list("lit"); fun litLesson(id: Int) = lit.byId(id)
    val lit2 = list("lit2"); fun lit2Lesson(id: Int) = lit2.byId(id)
    val lit3 = list("lit3"); fun lit3Lesson(id: Int) = lit3.byId(id)
    val lit4 = list("lit4"); fun lit4Lesson(id: Int) = lit4.byId(id)
    val mat0 = list("mat0"); fun mat0Lesson(id: Int) = mat0.byId(id)
    val mat = list("mat"); fun matLesson(id: Int) = mat.byId(id)
    val mat2 = list("mat2"); fun mat2Lesson(id: Int) = mat2.byId(id)
    val mat3 = list("mat3"); fun mat3Lesson(id: Int) = mat3.byId(id)
    val mat4 = list("mat4"); fun mat4Lesson(id: Int) = mat4.byId(id)
    val fyz = list("fyz"); fun fyzLesson(id: Int) = fyz.byId(id)
    val fyz2 = list("fyz2"); fun fyz2Lesson(id: Int) = fyz2.byId(id)
    val fyz3 = list("fyz3"); fun fyz3Lesson(id: Int) = fyz3.byId(id)
    val fyz4 = list("fyz4"); fun fyz4Lesson(id: Int) = fyz4.byId(id)
    val tg = list("tg"); fun tgLesson(id: Int) = tg.byId(id)
    val tg2 = list("tg2"); fun tg2Lesson(id: Int) = tg2.byId(id)
    val tg3 = list("tg3"); fun tg3Lesson(id: Int) = tg3.byId(id)
    val tg4 = list("tg4"); fun tg4Lesson(id: Int) = tg4.byId(id)
    val pg = list("pg"); fun pgLesson(id: Int) = pg.byId(id)
    val pg2 = list("pg2"); fun pg2Lesson(id: Int) = pg2.byId(id)
    val pg3 = list("pg3"); fun pg3Lesson(id: Int) = pg3.byId(id)
    val pg4 = list("pg4"); fun pg4Lesson(id: Int) = pg4.byId(id)
    val sw = list("sw"); fun swLesson(id: Int) = sw.byId(id)
    val sw2 = list("sw2"); fun sw2Lesson(id: Int) = sw2.byId(id)
    val sw3 = list("sw3"); fun sw3Lesson(id: Int) = sw3.byId(id)
    val sw4 = list("sw4"); fun sw4Lesson(id: Int) = sw4.byId(id)
    val cs = list("cs"); fun csLesson(id: Int) = cs.byId(id)
    val cs2 = list("cs2"); fun cs2Lesson(id: Int) = cs2.byId(id)
    val cs3 = list("cs3"); fun cs3Lesson(id: Int) = cs3.byId(id)
    val cs4 = list("cs4"); fun cs4Lesson(id: Int) = cs4.byId(id)
    val chem = list("chem"); fun chemLesson(id: Int) = chem.byId(id)
    val bio = list("bio"); fun bioLesson(id: Int) = bio.byId(id)
    fun enYear(y: Int) = list("en$y")
    fun enLesson(y: Int, id: Int) = enYear(y).byId(id)
    fun deYear(y: Int) = list("de$y")
    fun deLesson(y: Int, id: Int) = deYear(y).byId(id)

    /** Courses `{code, icon, titleKey, years:[{year, prefix, titleKey, subKey, lessons}]}`. */
    val courses: List<J> = J.list(main.optJSONArray("courses"))
    fun courseYear(code: String, year: Int): J? =
        courses.firstOrNull { it.str("code") == code }?.arr("years")?.firstOrNull { it.int("year") == year }
    fun courseLessons(code: String, year: Int): List<J> = courseYear(code, year)?.arr("lessons") ?: emptyList()
    fun courseLesson(code: String, year: Int, id: Int): J? = courseLessons(code, year).byId(id)

    /**
     * Every lesson list with its page prefix L (see routeFromPage: L+"map", L+"lesson"+id, L+"ex"+id):
     * the lessons.json names (net, net2, .., en1, de4, ...) and course years as "course_<code>_y<year>_".
     */
    fun lessonLists(): List<Pair<String, List<J>>> =
        lists.keySet().sorted().map { it to list(it) } +
            courses.flatMap { c -> c.arr("years").map { y -> "course_${c.str("code")}_y${y.int("year")}_" to y.arr("lessons") } }

    /** (lesson page, lesson) for every lesson, e.g. ("net2lesson1", ..); routeFromPage(page)?.subject gives its subject. */
    fun allLessons(): List<Pair<String, J>> =
        lessonLists().flatMap { (p, ls) -> ls.map { "${p}lesson${it.int("id")}" to it } }
}
