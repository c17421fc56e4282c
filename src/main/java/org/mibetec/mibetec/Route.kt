/*
 * Models every app screen as a Route value and derives navigation from it. Each non-root route
 * names its Back target through parent. stack() follows those links up to a root and reverses
 * them, so every path starts at Subjects or at a root tab. subject reads the route at index 1 of
 * that path. Lesson lists that share one shape are described once in lessonFamilies, which drives
 * both parent and routeFromPage. routeFromPage turns page-name strings from content into routes
 * and returns null for names it does not know.
 */
package org.mibetec.mibetec

import org.mibetec.mibetec.Route.*
import org.mibetec.mibetec.data.Subject

/** Every screen of the app. Root tabs reset the stack; all others sit on a path from Subjects. */
sealed class Route {
    /**
     * These five objects are exactly the ones isRoot accepts. Their parent is null, so stack()
     * stops at them.
     */
    object Welcome : Route(); object Subjects : Route(); object Stats : Route()
    object Settings : Route(); object Mistakes : Route()
    /**
     * Exam has no parent branch and belongs to no family, so parent falls back to Subjects.
     * Exam("mat") therefore stacks as [Subjects, Exam("mat")], and subject asks Subject.of("mat").
     */
    data class Exam(val subjectKey: String) : Route()

    /**
     * German chain: UnitMap goes back to Roadmap, Roadmap and every DeMap go back to DeHome, and
     * DeHome itself falls through to Subjects.
     */
    object DeHome : Route(); object Roadmap : Route()
    /**
     * year is kept as given. routeFromPage builds DeMap, DeLesson and DeEx only for years 1 to 4,
     * through the names "de1" to "de4".
     */
    data class DeMap(val year: Int) : Route()
    data class DeLesson(val year: Int, val id: Int) : Route()
    data class DeEx(val year: Int, val id: Int) : Route()
    /**
     * unitId is not checked against germanUnits. GermanEx and Vocab both go back to UnitMap with
     * the same unitId.
     */
    data class UnitMap(val unitId: Int) : Route()
    data class GermanEx(val unitId: Int, val ex: Int) : Route()
    data class Vocab(val unitId: Int) : Route()

    /**
     * EnYears has no parent branch, so it goes back to Subjects. EnMap, EnLesson and EnEx reach it
     * through EnMap(year).
     */
    object EnYears : Route()
    data class EnMap(val year: Int) : Route()
    data class EnLesson(val year: Int, val id: Int) : Route()
    data class EnEx(val year: Int, val id: Int) : Route()

    /**
     * Each numbered map here is a separate family in lessonFamilies, and all four share NetYears
     * as their years screen. The same layout repeats for the subjects below.
     */
    object NetYears : Route(); object NetMap : Route(); object Net2Map : Route(); object Net3Map : Route(); object Net4Map : Route()
    data class NetLesson(val id: Int) : Route(); data class NetEx(val id: Int) : Route()
    data class Net2Lesson(val id: Int) : Route(); data class Net2Ex(val id: Int) : Route()
    data class Net3Lesson(val id: Int) : Route(); data class Net3Ex(val id: Int) : Route()
    data class Net4Lesson(val id: Int) : Route(); data class Net4Ex(val id: Int) : Route()

    object HwYears : Route(); object HwMap : Route(); object Hw2Map : Route(); object Hw3Map : Route(); object Hw4Map : Route()
    data class HwLesson(val id: Int) : Route(); data class HwEx(val id: Int) : Route()
    data class Hw2Lesson(val id: Int) : Route(); data class Hw2Ex(val id: Int) : Route()
    data class Hw3Lesson(val id: Int) : Route(); data class Hw3Ex(val id: Int) : Route()
    data class Hw4Lesson(val id: Int) : Route(); data class Hw4Ex(val id: Int) : Route()

    object OnYears : Route(); object OnMap : Route(); object On2Map : Route(); object On3Map : Route(); object On4Map : Route()
    data class OnLesson(val id: Int) : Route(); data class OnEx(val id: Int) : Route()
    data class On2Lesson(val id: Int) : Route(); data class On2Ex(val id: Int) : Route()
    data class On3Lesson(val id: Int) : Route(); data class On3Ex(val id: Int) : Route()
    data class On4Lesson(val id: Int) : Route(); data class On4Ex(val id: Int) : Route()

    object LitYears : Route(); object LitMap : Route(); object Lit2Map : Route(); object Lit3Map : Route(); object Lit4Map : Route()
    data class LitLesson(val id: Int) : Route(); data class LitEx(val id: Int) : Route()
    data class Lit2Lesson(val id: Int) : Route(); data class Lit2Ex(val id: Int) : Route()
    data class Lit3Lesson(val id: Int) : Route(); data class Lit3Ex(val id: Int) : Route()
    data class Lit4Lesson(val id: Int) : Route(); data class Lit4Ex(val id: Int) : Route()

    /**
     * Mathematics has five lists, Mat0Map through Mat4Map, and all of them sit under MatYears.
     */
    object MatYears : Route(); object Mat0Map : Route(); object MatMap : Route()
    object Mat2Map : Route(); object Mat3Map : Route(); object Mat4Map : Route()
    data class Mat0Lesson(val id: Int) : Route(); data class Mat0Ex(val id: Int) : Route()
    data class MatLesson(val id: Int) : Route(); data class MatEx(val id: Int) : Route()
    data class Mat2Lesson(val id: Int) : Route(); data class Mat2Ex(val id: Int) : Route()
    data class Mat3Lesson(val id: Int) : Route(); data class Mat3Ex(val id: Int) : Route()
    data class Mat4Lesson(val id: Int) : Route(); data class Mat4Ex(val id: Int) : Route()

    object FyzYears : Route(); object FyzMap : Route(); object Fyz2Map : Route(); object Fyz3Map : Route(); object Fyz4Map : Route()
    data class FyzLesson(val id: Int) : Route(); data class FyzEx(val id: Int) : Route()
    data class Fyz2Lesson(val id: Int) : Route(); data class Fyz2Ex(val id: Int) : Route()
    data class Fyz3Lesson(val id: Int) : Route(); data class Fyz3Ex(val id: Int) : Route()
    data class Fyz4Lesson(val id: Int) : Route(); data class Fyz4Ex(val id: Int) : Route()

    object TgYears : Route(); object TgMap : Route(); object Tg2Map : Route(); object Tg3Map : Route(); object Tg4Map : Route()
    data class TgLesson(val id: Int) : Route(); data class TgEx(val id: Int) : Route()
    data class Tg2Lesson(val id: Int) : Route(); data class Tg2Ex(val id: Int) : Route()
    data class Tg3Lesson(val id: Int) : Route(); data class Tg3Ex(val id: Int) : Route()
    data class Tg4Lesson(val id: Int) : Route(); data class Tg4Ex(val id: Int) : Route()

    object PgYears : Route(); object PgMap : Route(); object Pg2Map : Route(); object Pg3Map : Route(); object Pg4Map : Route()
    data class PgLesson(val id: Int) : Route(); data class PgEx(val id: Int) : Route()
    data class Pg2Lesson(val id: Int) : Route(); data class Pg2Ex(val id: Int) : Route()
    data class Pg3Lesson(val id: Int) : Route(); data class Pg3Ex(val id: Int) : Route()
    data class Pg4Lesson(val id: Int) : Route(); data class Pg4Ex(val id: Int) : Route()

    object SwYears : Route(); object SwMap : Route(); object Sw2Map : Route(); object Sw3Map : Route(); object Sw4Map : Route()
    data class SwLesson(val id: Int) : Route(); data class SwEx(val id: Int) : Route()
    data class Sw2Lesson(val id: Int) : Route(); data class Sw2Ex(val id: Int) : Route()
    data class Sw3Lesson(val id: Int) : Route(); data class Sw3Ex(val id: Int) : Route()
    data class Sw4Lesson(val id: Int) : Route(); data class Sw4Ex(val id: Int) : Route()

    /**
     * The C# lists have lesson routes only. Their families pass null for exercises, so
     * routeFromPage gives null for "csex<n>".
     */
    object CsYears : Route(); object CsMap : Route(); object Cs2Map : Route(); object Cs3Map : Route(); object Cs4Map : Route()
    data class CsLesson(val id: Int) : Route(); data class Cs2Lesson(val id: Int) : Route()
    data class Cs3Lesson(val id: Int) : Route(); data class Cs4Lesson(val id: Int) : Route()

    /**
     * SciMap takes the place of a years screen for the chem and bio families. ChemLesson(2) stacks
     * as [Subjects, SciMap, ChemMap, ChemLesson(2)], and subjectPages maps SciMap to Subject.SCI.
     */
    object SciMap : Route(); object ChemMap : Route(); object BioMap : Route()
    data class ChemLesson(val id: Int) : Route(); data class ChemEx(val id: Int) : Route()
    data class BioLesson(val id: Int) : Route(); data class BioEx(val id: Int) : Route()

    /**
     * Mluvnice, ReadingList and the literature LitYears all hang under CzechMap, which itself
     * falls back to Subjects.
     */
    object CzechMap : Route(); object Mluvnice : Route(); object ReadingList : Route()
    data class MluvEx(val n: Int) : Route()
    /**
     * The id is the text after "book_", "bookquiz_" or "bookplot_". BookQuiz and BookPlot go back
     * to Book with the same id.
     */
    data class Book(val id: String) : Route()
    data class BookQuiz(val id: String) : Route()
    data class BookPlot(val id: String) : Route()

    /**
     * code is not checked against the content's courses. CourseYears has no parent branch and goes
     * back to Subjects, and subject resolves it with Subject.of(code).
     */
    data class CourseYears(val code: String) : Route()
    data class CourseMap(val code: String, val year: Int) : Route()
    data class CourseLesson(val code: String, val year: Int, val id: Int) : Route()
    data class CourseEx(val code: String, val year: Int, val id: Int) : Route()

    /**
     * Compared by equality, which for these objects is identity. Data-class routes are never root.
     */
    val isRoot: Boolean get() = this == Welcome || this == Subjects || this == Stats || this == Settings || this == Mistakes

    /** The screen Back leads to; null for root tabs. An exercise's parent is its list (its slides were replaced). */
    private val parent: Route?
        get() = if (isRoot) null else when (this) {
            is DeMap, Roadmap -> DeHome
            is DeLesson -> DeMap(year); is DeEx -> DeMap(year)
            is UnitMap -> Roadmap; is GermanEx -> UnitMap(unitId); is Vocab -> UnitMap(unitId)
            is EnMap -> EnYears; is EnLesson -> EnMap(year); is EnEx -> EnMap(year)
            // These explicit branches run before the family lookup in the else branch, so LitYears
            // returns CzechMap instead of Subjects. LitLesson(4) then stacks as [Subjects,
            // CzechMap, LitYears, LitMap, LitLesson(4)], which gives Subject.CZECH.
            LitYears, Mluvnice, ReadingList -> CzechMap
            is MluvEx -> Mluvnice
            is Book -> ReadingList; is BookQuiz -> Book(id); is BookPlot -> Book(id)
            is CourseMap -> CourseYears(code)
            is CourseLesson -> CourseMap(code, year); is CourseEx -> CourseMap(code, year)
            else -> lessonFamilies.values.firstOrNull { it.holds(this) }?.let { if (this == it.map) it.years else it.map } ?: Subjects
        }

    /** The route's own path from Subjects (a root tab's path is itself; Welcome's is Subjects). */
    fun stack(): List<Route> =
        if (this == Welcome) listOf(Subjects) else generateSequence(this) { it.parent }.toList().reversed()

    /** The subject of the subject page this route's path passes through; null outside subjects. */
    val subject: Subject?
        get() = when (val p = stack().getOrNull(1)) {
            is Exam -> Subject.of(p.subjectKey)
            is CourseYears -> Subject.of(p.code)
            else -> subjectPages[p]
        }
}

/**
 * Keyed by the route at index 1 of a stack, which is the subject page right under Subjects. The
 * key type is nullable because stack().getOrNull(1) is null for roots and Welcome, which then map
 * to no subject. Example: NetLesson(3) stacks as [Subjects, NetYears, NetMap, NetLesson(3)], so
 * its subject is NET.
 */
private val subjectPages: Map<Route?, Subject> = mapOf(
    NetYears to Subject.NET, HwYears to Subject.HW, CsYears to Subject.CS, SwYears to Subject.SW, PgYears to Subject.PG,
    TgYears to Subject.TG, MatYears to Subject.MAT, FyzYears to Subject.FYZ, SciMap to Subject.SCI, OnYears to Subject.ON,
    CzechMap to Subject.CZECH, EnYears to Subject.EN, DeHome to Subject.DE,
)

/** One fixed lesson list: its years screen, list, lesson and (except C#) exercise routes. */
private class Family(val years: Route, val map: Route, val lesson: (Int) -> Route, val ex: ((Int) -> Route)?) {
    // The map matches by equality. Lessons and exercises carry ids, so they match by class, which
    // is read from a throwaway instance built with id 0. With ex null, only the map and the
    // lessons match.
    fun holds(r: Route): Boolean = r == map || r::class == lesson(0)::class || (ex != null && r::class == ex(0)::class)
}

/**
 * Keys are the list prefixes L that routeFromPage reads in L+"map", L+"lesson"+id and L+"ex"+id.
 * parent scans the values in order and takes the first family that holds the route. Every family
 * here has its own map object and its own lesson and exercise classes.
 */
private val lessonFamilies: Map<String, Family> = mapOf(
    "net" to Family(NetYears, NetMap, { NetLesson(it) }, { NetEx(it) }),
    "net2" to Family(NetYears, Net2Map, { Net2Lesson(it) }, { Net2Ex(it) }),
    "net3" to Family(NetYears, Net3Map, { Net3Lesson(it) }, { Net3Ex(it) }),
    "net4" to Family(NetYears, Net4Map, { Net4Lesson(it) }, { Net4Ex(it) }),
    "hw" to Family(HwYears, HwMap, { HwLesson(it) }, { HwEx(it) }),
    "hw2" to Family(HwYears, Hw2Map, { Hw2Lesson(it) }, { Hw2Ex(it) }),
    "hw3" to Family(HwYears, Hw3Map, { Hw3Lesson(it) }, { Hw3Ex(it) }),
    "hw4" to Family(HwYears, Hw4Map, { Hw4Lesson(it) }, { Hw4Ex(it) }),
    "on" to Family(OnYears, OnMap, { OnLesson(it) }, { OnEx(it) }),
    "on2" to Family(OnYears, On2Map, { On2Lesson(it) }, { On2Ex(it) }),
    "on3" to Family(OnYears, On3Map, { On3Lesson(it) }, { On3Ex(it) }),
    "on4" to Family(OnYears, On4Map, { On4Lesson(it) }, { On4Ex(it) }),
    "lit" to Family(LitYears, LitMap, { LitLesson(it) }, { LitEx(it) }),
    "lit2" to Family(LitYears, Lit2Map, { Lit2Lesson(it) }, { Lit2Ex(it) }),
    "lit3" to Family(LitYears, Lit3Map, { Lit3Lesson(it) }, { Lit3Ex(it) }),
    "lit4" to Family(LitYears, Lit4Map, { Lit4Lesson(it) }, { Lit4Ex(it) }),
    "mat0" to Family(MatYears, Mat0Map, { Mat0Lesson(it) }, { Mat0Ex(it) }),
    "mat" to Family(MatYears, MatMap, { MatLesson(it) }, { MatEx(it) }),
    "mat2" to Family(MatYears, Mat2Map, { Mat2Lesson(it) }, { Mat2Ex(it) }),
    "mat3" to Family(MatYears, Mat3Map, { Mat3Lesson(it) }, { Mat3Ex(it) }),
    "mat4" to Family(MatYears, Mat4Map, { Mat4Lesson(it) }, { Mat4Ex(it) }),
    "fyz" to Family(FyzYears, FyzMap, { FyzLesson(it) }, { FyzEx(it) }),
    "fyz2" to Family(FyzYears, Fyz2Map, { Fyz2Lesson(it) }, { Fyz2Ex(it) }),
    "fyz3" to Family(FyzYears, Fyz3Map, { Fyz3Lesson(it) }, { Fyz3Ex(it) }),
    "fyz4" to Family(FyzYears, Fyz4Map, { Fyz4Lesson(it) }, { Fyz4Ex(it) }),
    "tg" to Family(TgYears, TgMap, { TgLesson(it) }, { TgEx(it) }),
    "tg2" to Family(TgYears, Tg2Map, { Tg2Lesson(it) }, { Tg2Ex(it) }),
    "tg3" to Family(TgYears, Tg3Map, { Tg3Lesson(it) }, { Tg3Ex(it) }),
    "tg4" to Family(TgYears, Tg4Map, { Tg4Lesson(it) }, { Tg4Ex(it) }),
    "pg" to Family(PgYears, PgMap, { PgLesson(it) }, { PgEx(it) }),
    "pg2" to Family(PgYears, Pg2Map, { Pg2Lesson(it) }, { Pg2Ex(it) }),
    "pg3" to Family(PgYears, Pg3Map, { Pg3Lesson(it) }, { Pg3Ex(it) }),
    "pg4" to Family(PgYears, Pg4Map, { Pg4Lesson(it) }, { Pg4Ex(it) }),
    "sw" to Family(SwYears, SwMap, { SwLesson(it) }, { SwEx(it) }),
    "sw2" to Family(SwYears, Sw2Map, { Sw2Lesson(it) }, { Sw2Ex(it) }),
    "sw3" to Family(SwYears, Sw3Map, { Sw3Lesson(it) }, { Sw3Ex(it) }),
    "sw4" to Family(SwYears, Sw4Map, { Sw4Lesson(it) }, { Sw4Ex(it) }),
    "cs" to Family(CsYears, CsMap, { CsLesson(it) }, null),
    "cs2" to Family(CsYears, Cs2Map, { Cs2Lesson(it) }, null),
    "cs3" to Family(CsYears, Cs3Map, { Cs3Lesson(it) }, null),
    "cs4" to Family(CsYears, Cs4Map, { Cs4Lesson(it) }, null),
    "chem" to Family(SciMap, ChemMap, { ChemLesson(it) }, { ChemEx(it) }),
    "bio" to Family(SciMap, BioMap, { BioLesson(it) }, { BioEx(it) }),
)

/**
 * Checked before any pattern. "net" here means the years screen NetYears, while the first network
 * list is reached as "netmap".
 */
private val namedPages: Map<String, Route> = mapOf(
    "welcome" to Welcome, "subjects" to Subjects, "stats" to Stats, "settings" to Settings, "mistakes" to Mistakes,
    "net" to NetYears, "hw" to HwYears, "on" to OnYears, "lit" to LitYears, "mat" to MatYears, "fyz" to FyzYears,
    "tg" to TgYears, "pg" to PgYears, "sw" to SwYears, "cs" to CsYears, "sci" to SciMap, "czech" to CzechMap,
    "en" to EnYears, "de" to DeHome, "roadmap" to Roadmap, "books" to ReadingList, "mluvmap" to Mluvnice,
)

/**
 * Page names (used by content `page` fields, the video catalog's targetPage and search hits):
 * - root tabs: welcome, subjects, stats, settings, mistakes; exam_<subjectKey>
 * - subject pages: net hw on lit mat fyz tg pg sw cs (years screens), sci, czech, en, de, books, roadmap,
 *   course_<code> (course years)
 * - a list L (net net2..net4 hw..hw4 on..on4 lit..lit4 mat0 mat..mat4 fyz.. tg.. pg.. sw.. cs..cs4 chem bio,
 *   en1..en4, de1..de4, course_<code>_y<year>_): L+"map" (list), L+"lesson"+id (slides), L+"ex"+id (exercise);
 *   C# lessons are also L+"unit"+id, course exercises also course_<code>_y<year>_e<id>
 * - Czech grammar: mluvmap, mluvex<n>; books: book_<id>, bookquiz_<id>, bookplot_<id>
 * - German units: unit<u>, unit<u>ex<e>, vocab<u>
 * Unknown names give null.
 */
fun routeFromPage(page: String): Route? {
    // Exact names win, so "welcome" or "books" never reaches the patterns below.
    namedPages[page]?.let { return it }
    // For "book_abc", p is "abc". For a name without '_', p is the whole name, and substringBefore
    // returns its "" default, so no branch below matches.
    val p = page.substringAfter('_')
    when (page.substringBefore('_', "")) {
        "book" -> return Book(p)
        "bookquiz" -> return BookQuiz(p)
        "bookplot" -> return BookPlot(p)
        "exam" -> return Exam(p)
        "course" -> {
            // (.+) is greedy, so the code may itself contain underscores, and the last
            // "_y<digits>_" splits it. "elk_y2_e7" gives code elk, year 2, kind e and id 7, hence
            // CourseEx. Any p that does not match, such as "elk", becomes CourseYears.
            val m = Regex("(.+)_y(\\d+)_(map|lesson|l|ex|e)(\\d*)").matchEntire(p) ?: return CourseYears(p)
            val (code, y, kind, n) = m.destructured
            // The kinds "l" and "e" are short forms, and listPage handles them the same as lesson
            // and ex.
            return listPage(kind, n, { CourseMap(code, y.toInt()) }, { CourseLesson(code, y.toInt(), it) }) { CourseEx(code, y.toInt(), it) }
        }
    }
    // matchEntire needs the whole name to start with "unit", so "csunit4" skips this step and
    // reaches the list pattern. An absent ex group gives "", and toIntOrNull turns that into null.
    // So "unit3" becomes UnitMap(3), while "unit3ex2" becomes GermanEx(3, 2).
    Regex("unit(\\d+)(?:ex(\\d+))?").matchEntire(page)?.let { m ->
        val u = m.groupValues[1].toInt()
        return m.groupValues[2].toIntOrNull()?.let { GermanEx(u, it) } ?: UnitMap(u)
    }
    Regex("vocab(\\d+)").matchEntire(page)?.let { return Vocab(it.groupValues[1].toInt()) }
    Regex("mluvex(\\d+)").matchEntire(page)?.let { return MluvEx(it.groupValues[1].toInt()) }
    // The list name is letters plus at most one digit, and matchEntire backtracks until the tail
    // is a known kind. "net2lesson1" splits as net2, lesson, 1, and "mat0map" splits as mat0, map,
    // empty.
    val m = Regex("([a-z]+[0-9]?)(map|lesson|unit|ex)(\\d*)").matchEntire(page) ?: return null
    val (list, kind, n) = m.destructured
    // Only years 1 to 4 match here. "en5map" falls through to lessonFamilies, finds no "en5" entry
    // and yields null.
    Regex("(en|de)([1-4])").matchEntire(list)?.let { lm ->
        val y = lm.groupValues[2].toInt()
        return if (lm.groupValues[1] == "en") listPage(kind, n, { EnMap(y) }, { EnLesson(y, it) }) { EnEx(y, it) }
        else listPage(kind, n, { DeMap(y) }, { DeLesson(y, it) }) { DeEx(y, it) }
    }
    val f = lessonFamilies[list] ?: return null
    // Every family accepts "unit" as well as "lesson", so "netunit2" also gives NetLesson(2).
    return listPage(kind, n, { f.map }, f.lesson, f.ex)
}

/**
 * Maps a kind and an id string onto one of three builders. It returns null for a map name with a
 * trailing number, a lesson or exercise name without a number, and an exercise in a family that
 * has none.
 */
private fun listPage(kind: String, n: String, map: () -> Route, lesson: (Int) -> Route, ex: ((Int) -> Route)?): Route? {
    // "netmap" gives the map, and "netmap1" gives null.
    if (kind == "map") return if (n.isEmpty()) map() else null
    val id = n.toIntOrNull() ?: return null
    // Kinds starting with "e" ("ex" and "e") take the exercise builder. "lesson", "l" and "unit"
    // take the lesson builder.
    return if (kind.startsWith("e")) ex?.invoke(id) else lesson(id)
}
