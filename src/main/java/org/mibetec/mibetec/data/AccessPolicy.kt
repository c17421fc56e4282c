/*
 * Decides on the device whether a navigation Route is freely playable or should trigger a lock
 * dialog, and classifies routes for exercise-related checks. lockReasonFor is the central check:
 * one exhaustive when over the route type maps each screen to a PaywallReason or to null, and null
 * means free. isBookFree and lessonLock hold the shared thresholds it uses. isExerciseRoute and
 * isLastFreeLesson are separate classifiers that do not consult the lock decision, so a route
 * added to Route has to be placed in each of these when expressions by hand. The object holds no
 * mutable state, so calls can happen in any order and from any thread.
 */
package org.mibetec.mibetec.data

import org.mibetec.mibetec.Route

/**
 * On-device policy for what is freely playable vs. locked.
 *
 * The first three lessons/exercises of each first-year track and a small set of
 * Pruvodce books are free; routes not matched by any rule are treated as free.
 */
object AccessPolicy {

    /** Freely-available Pruvodce books (slug ids). */
    private val FREE_BOOK_IDS: Set<String> = setOf(
        "1984",
        "rur",
        "kytice",
        "maly-princ",
        "promena",
    )

    @JvmStatic
    fun isBookFree(id: String): Boolean = id in FREE_BOOK_IDS

    /**
     * Returns the reason a lock dialog should be shown for [route], or null
     * if the route is free / not a gated surface.
     */
    fun lockReasonFor(route: Route): PaywallReason? = when (route) {
        // --- whole locked surfaces
        is Route.Exam -> PaywallReason.MOCK_EXAM
        // Mistakes is compared by equality rather than by an is check, so it matches the single
        // Mistakes value. Only the first matching branch of the when applies, and a route listed
        // in no branch falls through to else and returns null. A newly added route type is
        // therefore free until it is listed here.
        Route.Mistakes -> PaywallReason.MISTAKES

        // --- Pruvodce books: gated except the free set
        is Route.Book -> if (isBookFree(route.id)) null else PaywallReason.LOCKED_BOOK
        is Route.BookQuiz -> if (isBookFree(route.id)) null else PaywallReason.LOCKED_BOOK
        is Route.BookPlot -> if (isBookFree(route.id)) null else PaywallReason.LOCKED_BOOK

        // --- maps of years 2-4 are locked
        Route.Net2Map, Route.Net3Map, Route.Net4Map,
        Route.Hw2Map, Route.Hw3Map, Route.Hw4Map,
        Route.On2Map, Route.On3Map, Route.On4Map,
        Route.Lit2Map, Route.Lit3Map, Route.Lit4Map,
        Route.Mat2Map, Route.Mat3Map, Route.Mat4Map,
        Route.Fyz2Map, Route.Fyz3Map, Route.Fyz4Map,
        Route.Tg2Map, Route.Tg3Map, Route.Tg4Map,
        Route.Pg2Map, Route.Pg3Map, Route.Pg4Map,
        Route.Sw2Map, Route.Sw3Map, Route.Sw4Map,
        Route.Cs2Map, Route.Cs3Map, Route.Cs4Map,
        -> PaywallReason.LOCKED_LESSON

        // --- dynamic maps: only year 1 is free
        is Route.EnMap -> if (route.year <= 1) null else PaywallReason.LOCKED_LESSON
        is Route.DeMap -> if (route.year <= 1) null else PaywallReason.LOCKED_LESSON
        is Route.CourseMap -> if (route.year <= 1) null else PaywallReason.LOCKED_LESSON

        // --- all lessons/exercises of years 2-4 are locked
        is Route.Net2Lesson, is Route.Net2Ex, is Route.Net3Lesson, is Route.Net3Ex,
        is Route.Net4Lesson, is Route.Net4Ex, is Route.Hw2Lesson, is Route.Hw2Ex,
        is Route.Hw3Lesson, is Route.Hw3Ex, is Route.Hw4Lesson, is Route.Hw4Ex,
        is Route.On2Lesson, is Route.On2Ex, is Route.On3Lesson, is Route.On3Ex,
        is Route.On4Lesson, is Route.On4Ex, is Route.Lit2Lesson, is Route.Lit2Ex,
        is Route.Lit3Lesson, is Route.Lit3Ex, is Route.Lit4Lesson, is Route.Lit4Ex,
        is Route.Mat2Lesson, is Route.Mat2Ex, is Route.Mat3Lesson, is Route.Mat3Ex,
        is Route.Mat4Lesson, is Route.Mat4Ex, is Route.Fyz2Lesson, is Route.Fyz2Ex,
        is Route.Fyz3Lesson, is Route.Fyz3Ex, is Route.Fyz4Lesson, is Route.Fyz4Ex,
        is Route.Tg2Lesson, is Route.Tg2Ex, is Route.Tg3Lesson, is Route.Tg3Ex,
        is Route.Tg4Lesson, is Route.Tg4Ex, is Route.Pg2Lesson, is Route.Pg2Ex,
        is Route.Pg3Lesson, is Route.Pg3Ex, is Route.Pg4Lesson, is Route.Pg4Ex,
        is Route.Sw2Lesson, is Route.Sw2Ex, is Route.Sw3Lesson, is Route.Sw3Ex,
        is Route.Sw4Lesson, is Route.Sw4Ex,
        is Route.Cs2Lesson, is Route.Cs3Lesson, is Route.Cs4Lesson,
        -> PaywallReason.LOCKED_LESSON

        // --- year-1 lessons/exercises: free up to id 3, locked from 4
        is Route.NetLesson -> lessonLock(route.id)
        is Route.NetEx -> lessonLock(route.id)
        is Route.HwLesson -> lessonLock(route.id)
        is Route.HwEx -> lessonLock(route.id)
        is Route.OnLesson -> lessonLock(route.id)
        is Route.OnEx -> lessonLock(route.id)
        is Route.LitLesson -> lessonLock(route.id)
        is Route.LitEx -> lessonLock(route.id)
        is Route.Mat0Lesson -> lessonLock(route.id)
        is Route.Mat0Ex -> lessonLock(route.id)
        is Route.MatLesson -> lessonLock(route.id)
        is Route.MatEx -> lessonLock(route.id)
        is Route.FyzLesson -> lessonLock(route.id)
        is Route.FyzEx -> lessonLock(route.id)
        is Route.TgLesson -> lessonLock(route.id)
        is Route.TgEx -> lessonLock(route.id)
        is Route.PgLesson -> lessonLock(route.id)
        is Route.PgEx -> lessonLock(route.id)
        is Route.SwLesson -> lessonLock(route.id)
        is Route.SwEx -> lessonLock(route.id)
        is Route.CsLesson -> lessonLock(route.id)
        is Route.ChemLesson -> lessonLock(route.id)
        is Route.ChemEx -> lessonLock(route.id)
        is Route.BioLesson -> lessonLock(route.id)
        is Route.BioEx -> lessonLock(route.id)
        is Route.MluvEx -> lessonLock(route.n)

        // --- year-based tracks: free only in year 1 up to id 3
        is Route.EnLesson -> if (route.year <= 1 && route.id <= 3) null else PaywallReason.LOCKED_LESSON
        is Route.EnEx -> if (route.year <= 1 && route.id <= 3) null else PaywallReason.LOCKED_LESSON
        is Route.DeLesson -> if (route.year <= 1 && route.id <= 3) null else PaywallReason.LOCKED_LESSON
        is Route.DeEx -> if (route.year <= 1 && route.id <= 3) null else PaywallReason.LOCKED_LESSON
        is Route.CourseLesson -> if (route.year <= 1 && route.id <= 3) null else PaywallReason.LOCKED_LESSON
        is Route.CourseEx -> if (route.year <= 1 && route.id <= 3) null else PaywallReason.LOCKED_LESSON

        // --- units: only unit 0 is free (exercises up to 3)
        is Route.UnitMap -> if (route.unitId <= 0) null else PaywallReason.LOCKED_LESSON
        is Route.GermanEx -> if (route.unitId <= 0 && route.ex <= 3) null else PaywallReason.LOCKED_LESSON
        is Route.Vocab -> if (route.unitId <= 0) null else PaywallReason.LOCKED_LESSON

        else -> null
    }

    /** Lesson/exercise ids up to this value are free. */
    private const val FULL_LESSON_MAX = 3

    /**
     * Treats any id up to and including FULL_LESSON_MAX as free, which also covers 0 and negative
     * ids. For example, id 3 returns null and id 4 returns LOCKED_LESSON. The year-1 tracks pass
     * their id here, and MluvEx passes its n instead. isLastFreeLesson compares against the same
     * constant, so changing the constant moves the lock boundary and the last-free check together.
     * The EnLesson, DeLesson, CourseLesson and their exercise checks, and the unit checks, compare
     * against the literals 3, 1 and 0 instead of this constant, so they do not change when it
     * does.
     */
    @JvmStatic
    private fun lessonLock(id: Int): PaywallReason? =
        if (id <= FULL_LESSON_MAX) null else PaywallReason.LOCKED_LESSON

    /**
     * True for exercise-style routes (exercises, vocabulary, book quizzes and plots).
     */
    @JvmStatic
    fun isExerciseRoute(route: Route): Boolean = when (route) {
        is Route.GermanEx,
        is Route.Vocab,
        is Route.NetEx,
        is Route.Net2Ex,
        is Route.Net3Ex,
        is Route.Net4Ex,
        is Route.HwEx,
        is Route.Hw2Ex,
        is Route.Hw3Ex,
        is Route.Hw4Ex,
        is Route.OnEx,
        is Route.On2Ex,
        is Route.On3Ex,
        is Route.On4Ex,
        is Route.EnEx,
        is Route.DeEx,
        is Route.LitEx,
        is Route.Lit2Ex,
        is Route.Lit3Ex,
        is Route.Lit4Ex,
        is Route.ChemEx,
        is Route.BioEx,
        is Route.Mat0Ex,
        is Route.MatEx,
        is Route.Mat2Ex,
        is Route.Mat3Ex,
        is Route.Mat4Ex,
        is Route.FyzEx,
        is Route.Fyz2Ex,
        is Route.Fyz3Ex,
        is Route.Fyz4Ex,
        is Route.TgEx,
        is Route.Tg2Ex,
        is Route.Tg3Ex,
        is Route.Tg4Ex,
        is Route.PgEx,
        is Route.Pg2Ex,
        is Route.Pg3Ex,
        is Route.Pg4Ex,
        is Route.SwEx,
        is Route.Sw2Ex,
        is Route.Sw3Ex,
        is Route.Sw4Ex,
        is Route.CourseEx,
        is Route.MluvEx,
        is Route.BookQuiz,
        is Route.BookPlot,
        -> true
        else -> false
    }

    /**
     * True when [route] is the last free lesson/exercise (id 3) of its track.
     */
    @JvmStatic
    fun isLastFreeLesson(route: Route): Boolean = when (route) {
        is Route.NetEx        -> route.id == FULL_LESSON_MAX
        is Route.HwEx         -> route.id == FULL_LESSON_MAX
        is Route.OnEx         -> route.id == FULL_LESSON_MAX
        is Route.LitEx        -> route.id == FULL_LESSON_MAX
        is Route.Mat0Ex       -> route.id == FULL_LESSON_MAX
        is Route.MatEx        -> route.id == FULL_LESSON_MAX
        is Route.FyzEx        -> route.id == FULL_LESSON_MAX
        is Route.TgEx         -> route.id == FULL_LESSON_MAX
        is Route.PgEx         -> route.id == FULL_LESSON_MAX
        is Route.SwEx         -> route.id == FULL_LESSON_MAX
        is Route.MluvEx       -> route.n == FULL_LESSON_MAX
        is Route.CsLesson     -> route.id == FULL_LESSON_MAX
        is Route.ChemEx       -> route.id == FULL_LESSON_MAX
        is Route.BioEx        -> route.id == FULL_LESSON_MAX
        is Route.EnEx         -> route.year == 1 && route.id == FULL_LESSON_MAX
        is Route.DeEx         -> route.year == 1 && route.id == FULL_LESSON_MAX
        is Route.CourseEx     -> route.year == 1 && route.id == FULL_LESSON_MAX
        is Route.GermanEx     -> route.unitId == 0 && route.ex == FULL_LESSON_MAX
        else -> false
    }
}
