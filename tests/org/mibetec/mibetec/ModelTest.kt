/*
 * Checks the loaded lesson content against page routing. Every catalog target, subject, book and
 * lesson list must turn into a route, and each route's stack must match the path Back walks from
 * Subjects. The content must also carry slides, quizzes and translated header texts. One Content
 * is loaded per test instance and shared by all checks. The navigation test drives a view model
 * built by testProgram over a throwaway prefs file. routeFromPage is the main thing tested, and
 * stack() gives the ordered path that ends at the page itself.
 */
package org.mibetec.mibetec

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.mibetec.mibetec.data.Content
import org.mibetec.mibetec.data.InteractiveVideoBuilder
import org.mibetec.mibetec.data.UiLang
import org.mibetec.mibetec.data.VideoCatalogItem

class ModelTest {
    private val content = Content.load()

    // Every list RouteContent draws, by its page prefix.
    private val listNames = listOf("net", "hw", "on", "lit", "mat", "fyz", "tg", "pg", "sw", "cs")
        .flatMap { listOf(it, it + "2", it + "3", it + "4") } + listOf("mat0", "chem", "bio") +
        (1..4).flatMap { listOf("en$it", "de$it") }

    @Test
    fun everyCatalogTargetAndContentPageResolves() {
        // The field is read by reflection with access forced, so the check does not depend on the
        // field's visibility.
        val field = VideoCatalogItem::class.java.getDeclaredField("targetPage").apply { isAccessible = true }
        // The count check below ties the catalog size to all lessons plus all books, so a skipped
        // or doubled video fails it.
        val items = InteractiveVideoBuilder.catalog(content, UiLang.CS, null)
        // One video per lesson with slides and one per book.
        assertEquals(content.allLessons().size + content.books.size, items.size)
        for (item in items) {
            // A null page fails the assertion the same way as a page routeFromPage cannot parse,
            // because the let is then skipped.
            val page = field.get(item) as String?
            assertNotNull("catalog ${item.id} -> $page", page?.let { routeFromPage(it) })
        }
        for (s in content.subjects) {
            // Each subject's page must resolve to a route and must carry that subject's icon as
            // its accent key.
            val r = routeFromPage(s.str("page"))
            assertNotNull(s.str("page"), r)
            // A subject page sits right under Subjects and takes that subject's accent.
            assertEquals(listOf(Route.Subjects, r), r!!.stack())
            assertEquals(s.str("icon"), r.subject?.key)
        }
        for (b in content.books) assertEquals(Route.Book(b.str("id")), routeFromPage(b.str("page")))
        // A known prefix with no valid suffix must not resolve, so routeFromPage is not a loose
        // prefix match.
        assertEquals(null, routeFromPage("netex"))
    }

    @Test
    fun everyListIsFilledAndEachLessonLeadsToSlidesAndExercise() {
        val lists = content.lessonLists().toMap()
        // Course list names join the course code and the year number; for example, code it with
        // year 2 gives course_it_y2_.
        val courses = content.courses.flatMap { c -> c.arr("years").map { "course_${c.str("code")}_y${it.int("year")}_" } }
        assertTrue(courses.isNotEmpty())
        for (name in listNames + courses) {
            val lessons = lists[name].orEmpty()
            assertTrue("list $name is empty", lessons.isNotEmpty())
            // Each list name plus map is that list's page, and that route is the expected parent
            // of every lesson in the list.
            val map = routeFromPage(name + "map")
            assertNotNull(name, map)
            for (l in lessons) {
                val id = l.int("id")
                assertTrue("$name $id has no slides", l.arr("slides").isNotEmpty())
                // Lesson pages are the list name, lesson and the id; for example, net and 3 give
                // netlesson3.
                val lesson = routeFromPage("${name}lesson$id")!!
                // dropLast(1).last() is the entry just below the lesson, so Back from a lesson
                // lands on its list.
                assertEquals(map, lesson.stack().dropLast(1).last())
                assertEquals(Route.Subjects, lesson.stack().first())
                // Lists whose names start with cs hold C# lessons, which need a key and source
                // code with Main instead of a quiz.
                if (name.startsWith("cs")) {
                    assertTrue(l.str("key").isNotEmpty() && l.str("code").contains("Main"))
                } else {
                    assertTrue("$name $id has no quiz", l.arr("quiz").isNotEmpty())
                    // The exercise replaces the slides, so Back from it returns to the list.
                    assertEquals(map, routeFromPage("${name}ex$id")!!.stack().dropLast(1).last())
                }
            }
        }
        // Lesson 4 of the first networks year exists, so the free/locked boundary shows.
        assertNotNull(content.netLesson(4))
        assertTrue(content.cs.any { it.str("code").contains("Console.ReadLine") })
        assertTrue(content.germanUnits.all { it.arr("exercises").isNotEmpty() && it.arr("vocab").isNotEmpty() })
        assertTrue(content.mluvnice.all { it.arr("quiz").isNotEmpty() })
        assertTrue(content.books.all { it.arr("notes").isNotEmpty() && it.arr("quiz").isNotEmpty() && it.strs("plot").size > 2 })
    }

    @Test
    fun openedPageRebuildsItsPathAndBackWalksIt() {
        val dir = Files.createTempDirectory("model").toFile().apply { deleteOnExit() }
        val vm = testProgram(File(dir, "prefs.properties"), content)
        // Starting on Stats shows that openPage drops the current tab's path and rebuilds the
        // page's own path from Subjects.
        vm.go(Route.Stats)
        vm.openPage("netex3")
        assertEquals(Route.NetEx(3), vm.route)
        vm.back(); assertEquals(Route.NetMap, vm.route)
        vm.back(); assertEquals(Route.NetYears, vm.route)
        vm.back(); assertEquals(Route.Subjects, vm.route)
        // A detail route reached from another root tab gets its own path.
        vm.go(Route.Settings); vm.go(Route.EnLesson(1, 2))
        vm.back(); assertEquals(Route.EnMap(1), vm.route)
        vm.back(); assertEquals(Route.EnYears, vm.route)
    }

    @Test
    fun stringsFallBackAndEveryListHeaderHasText() {
        // An unknown key comes back unchanged, and a null key gives an empty string.
        assertEquals("no_such_key", content.tr("no_such_key", UiLang.EN))
        assertEquals("", content.tr(null, UiLang.CS))
        // Per prefix, the keys are year titles 1 to 4, a bare _sub subtitle, and subtitles 2 to 4
        // with the number joined to the prefix; for example, hw gives hw_year1..hw_year4, hw_sub,
        // hw2_sub, hw3_sub and hw4_sub.
        val keys = listOf("net", "hw", "on", "lit", "mat", "fyz", "tg", "pg", "sw", "cs").flatMap { p ->
            (1..4).map { "${p}_year$it" } + "${p}_sub" + (2..4).map { "$p${it}_sub" }
        } + (1..4).flatMap { listOf("en_year$it", "en_y${it}_sub", "de_year$it", "de_y${it}_sub") } +
            listOf("mat0_year", "mat0_sub", "Chemie", "chem_sub", "Biologie", "bio_sub", "Mluvnice", "mluv_sub") +
            content.subjects.flatMap { listOf(it.str("key"), it.str("sub")) } + content.schoolTypes.map { it.str("titleKey") } +
            content.changelog.flatMap { it.strs("lines") }
        // The Czech texts are keys themselves in places, so the English one shows a key has text.
        for (k in keys) assertNotEquals(k, content.tr(k, UiLang.EN))
    }

    @Test
    fun backendAddressIsASetting() {
        // The system property replaces the backend address when Content loads, and the stored URL
        // has its trailing slash dropped.
        System.setProperty("mibetec.backend", "http://localhost:9/")
        try {
            assertEquals("http://localhost:9", Content.load().supabaseUrl)
        } finally {
            // The property is cleared in finally, so later Content.load calls in the same JVM see
            // no override.
            System.clearProperty("mibetec.backend")
        }
    }
}
