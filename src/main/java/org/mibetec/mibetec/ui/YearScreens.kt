/*
 * Subject pages that pick a year or a part (each row locked per vm.isRouteLocked), and the lesson
 * list every Map route shows.
 */
package org.mibetec.mibetec.ui

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import org.mibetec.mibetec.AppViewModel
import org.mibetec.mibetec.Route

/**
 * One lesson in a list: done draws the badge, and route is both the click target and what decides
 * the lock.
 */
data class LessonRow(val title: String, val done: Boolean, val route: Route)

/**
 * One row of a picker: a title, a subtitle and where it leads.
 */
private class Pick(val title: String, val sub: String, val route: Route)

/**
 * Each row asks vm.isRouteLocked about its own route as it is composed, and a click hands that
 * route to vm.go.
 */
@Composable
private fun Picker(vm: AppViewModel, titleKey: String, rows: List<Pick>) {
    DetailScaffold(vm, vm.tr(titleKey)) { pad ->
        LazyColumn(contentPadding = pad) {
            for (r in rows) item { NavRow(r.title, r.sub, locked = vm.isRouteLocked(r.route)) { vm.go(r.route) } }
        }
    }
}

// Rows for years 1-4 with the keys <p>_year<n> and <p>_sub, <p>2_sub ...
private fun years(vm: AppViewModel, p: String, vararg maps: Route) = maps.mapIndexed { i, r ->
    Pick(vm.tr("${p}_year${i + 1}"), vm.tr(if (i == 0) "${p}_sub" else "$p${i + 1}_sub"), r)
}

/**
 * Always four rows, with the keys <p>_year<n> and <p>_y<n>_sub and the route map(n); for "en" and
 * 2 that is en_year2, en_y2_sub and EnMap(2).
 */
private fun langYears(vm: AppViewModel, p: String, map: (Int) -> Route) =
    (1..4).map { Pick(vm.tr("${p}_year$it"), vm.tr("${p}_y${it}_sub"), map(it)) }

@Composable
fun NetYearsScreen(vm: AppViewModel) =
    Picker(vm, "subj_net", years(vm, "net", Route.NetMap, Route.Net2Map, Route.Net3Map, Route.Net4Map))

@Composable
fun HwYearsScreen(vm: AppViewModel) =
    Picker(vm, "subj_hw", years(vm, "hw", Route.HwMap, Route.Hw2Map, Route.Hw3Map, Route.Hw4Map))

@Composable
fun OnYearsScreen(vm: AppViewModel) =
    Picker(vm, "subj_on", years(vm, "on", Route.OnMap, Route.On2Map, Route.On3Map, Route.On4Map))

@Composable
fun LitYearsScreen(vm: AppViewModel) =
    Picker(vm, "subj_lit", years(vm, "lit", Route.LitMap, Route.Lit2Map, Route.Lit3Map, Route.Lit4Map))

/**
 * Mathematics has an extra year-0 row before the four years, five rows in all.
 */
@Composable
fun MatYearsScreen(vm: AppViewModel) = Picker(vm, "subj_mat",
    listOf(Pick(vm.tr("mat0_year"), vm.tr("mat0_sub"), Route.Mat0Map)) +
        years(vm, "mat", Route.MatMap, Route.Mat2Map, Route.Mat3Map, Route.Mat4Map))

@Composable
fun FyzYearsScreen(vm: AppViewModel) =
    Picker(vm, "subj_fyz", years(vm, "fyz", Route.FyzMap, Route.Fyz2Map, Route.Fyz3Map, Route.Fyz4Map))

@Composable
fun TgYearsScreen(vm: AppViewModel) =
    Picker(vm, "subj_tg", years(vm, "tg", Route.TgMap, Route.Tg2Map, Route.Tg3Map, Route.Tg4Map))

@Composable
fun PgYearsScreen(vm: AppViewModel) =
    Picker(vm, "subj_pg", years(vm, "pg", Route.PgMap, Route.Pg2Map, Route.Pg3Map, Route.Pg4Map))

@Composable
fun SwYearsScreen(vm: AppViewModel) =
    Picker(vm, "subj_sw", years(vm, "sw", Route.SwMap, Route.Sw2Map, Route.Sw3Map, Route.Sw4Map))

@Composable
fun CsYearsScreen(vm: AppViewModel) =
    Picker(vm, "subj_cs", years(vm, "cs", Route.CsMap, Route.Cs2Map, Route.Cs3Map, Route.Cs4Map))

@Composable
fun EnYearsScreen(vm: AppViewModel) = Picker(vm, "subj_en", langYears(vm, "en") { Route.EnMap(it) })

/**
 * The four German years come first, then one row leading to Roadmap.
 */
@Composable
fun DeHomeScreen(vm: AppViewModel) = Picker(vm, "subj_de",
    langYears(vm, "de") { Route.DeMap(it) } + Pick(vm.tr("de_units"), vm.tr("de_units_sub"), Route.Roadmap))

@Composable
fun SciMapScreen(vm: AppViewModel) = Picker(vm, "subj_sci", listOf(
    Pick(vm.tr("Chemie"), vm.tr("chem_sub"), Route.ChemMap), Pick(vm.tr("Biologie"), vm.tr("bio_sub"), Route.BioMap)))

@Composable
fun CzechMapScreen(vm: AppViewModel) = Picker(vm, "subj_cz", listOf(
    Pick(vm.tr("Mluvnice"), vm.tr("mluv_sub"), Route.Mluvnice),
    Pick(vm.tr("books_title"), vm.tr("books_sub"), Route.ReadingList),
    Pick(vm.tr("subj_lit"), vm.tr("lit_sub"), Route.LitYears)))

/**
 * With no course whose code matches, the title key falls back to the code itself. Years 1 to 4
 * without a courseYear entry are dropped, so a course may list fewer than four rows, or none.
 */
@Composable
fun CourseYearsScreen(vm: AppViewModel, code: String) {
    val course = vm.content.courses.firstOrNull { it.str("code") == code }
    Picker(vm, course?.str("titleKey") ?: code, (1..4).mapNotNull { y ->
        vm.content.courseYear(code, y)?.let { Pick(vm.tr(it.str("titleKey")), vm.tr(it.str("subKey")), Route.CourseMap(code, y)) }
    })
}

/**
 * Each lesson id gives both the done flag, from the course's progress, and the route, through
 * routeFor.
 */
@Composable
fun ItYearScreen(vm: AppViewModel, course: String, titleKey: String, subKey: String, routeFor: (Int) -> Route) {
    vm.tick
    LessonListScreen(vm, vm.tr(titleKey), vm.tr(subKey), vm.content.itLessons(course).map { e ->
        val id = e.int("id")
        LessonRow(vm.tr(e.str("titleKey")), vm.progress.courseDone(course, id), routeFor(id))
    })
}

/**
 * Same list shape as Picker, but the rows carry no subtitle and show done as a badge.
 */
@Composable
fun LessonListScreen(vm: AppViewModel, title: String, sub: String, rows: List<LessonRow>) {
    DetailScaffold(vm, title, sub) { pad ->
        LazyColumn(contentPadding = pad) {
            for (r in rows) item { NavRow(r.title, null, badge = r.done, locked = vm.isRouteLocked(r.route)) { vm.go(r.route) } }
        }
    }
}
