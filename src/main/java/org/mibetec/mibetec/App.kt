/*
 * Renders a route or the search screen inside animation scopes, theming each route with the accent
 * colour of its subject.
 */
package org.mibetec.mibetec

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import java.util.Locale
import kotlinx.coroutines.delay
import org.mibetec.mibetec.data.Accent
import org.mibetec.mibetec.data.ColorMode
import org.mibetec.mibetec.data.Content
import org.mibetec.mibetec.data.Palette
import org.mibetec.mibetec.ui.BookListScreen
import org.mibetec.mibetec.ui.BookScreen
import org.mibetec.mibetec.ui.ChoiceLessonScreen
import org.mibetec.mibetec.ui.CodeLessonScreen
import org.mibetec.mibetec.ui.CourseYearsScreen
import org.mibetec.mibetec.ui.CsYearsScreen
import org.mibetec.mibetec.ui.CzechMapScreen
import org.mibetec.mibetec.ui.DeHomeScreen
import org.mibetec.mibetec.ui.EnYearsScreen
import org.mibetec.mibetec.ui.EngExScreen
import org.mibetec.mibetec.ui.ExamScreen
import org.mibetec.mibetec.ui.FyzQuizScreen
import org.mibetec.mibetec.ui.FyzYearsScreen
import org.mibetec.mibetec.ui.GermanExercise
import org.mibetec.mibetec.ui.GradAiDialog
import org.mibetec.mibetec.ui.HomeScreen
import org.mibetec.mibetec.ui.HwQuizScreen
import org.mibetec.mibetec.ui.HwYearsScreen
import org.mibetec.mibetec.ui.InteractiveVideoPlayer
import org.mibetec.mibetec.ui.ItYearScreen
import org.mibetec.mibetec.ui.LeaderboardDialog
import org.mibetec.mibetec.ui.LessonListScreen
import org.mibetec.mibetec.ui.LessonRow
import org.mibetec.mibetec.ui.LitQuizScreen
import org.mibetec.mibetec.ui.LitYearsScreen
import org.mibetec.mibetec.ui.LocalAccent
import org.mibetec.mibetec.ui.LocalDisplayFont
import org.mibetec.mibetec.ui.LocalPalette
import org.mibetec.mibetec.ui.MatYearsScreen
import org.mibetec.mibetec.ui.MathPracticeScreen
import org.mibetec.mibetec.ui.MistakesScreen
import org.mibetec.mibetec.ui.MluvExercise
import org.mibetec.mibetec.ui.NetQuizScreen
import org.mibetec.mibetec.ui.NetYearsScreen
import org.mibetec.mibetec.ui.On2QuizScreen
import org.mibetec.mibetec.ui.On3QuizScreen
import org.mibetec.mibetec.ui.On4QuizScreen
import org.mibetec.mibetec.ui.OnQuizScreen
import org.mibetec.mibetec.ui.OnYearsScreen
import org.mibetec.mibetec.ui.OnboardingDialog
import org.mibetec.mibetec.ui.PaywallDialog
import org.mibetec.mibetec.ui.PgQuizScreen
import org.mibetec.mibetec.ui.PgYearsScreen
import org.mibetec.mibetec.ui.PlotScreen
import org.mibetec.mibetec.ui.RoadmapScreen
import org.mibetec.mibetec.ui.SchoolPickerDialog
import org.mibetec.mibetec.ui.SciMapScreen
import org.mibetec.mibetec.ui.SciQuizScreen
import org.mibetec.mibetec.ui.SearchScreen
import org.mibetec.mibetec.ui.SettingsScreen
import org.mibetec.mibetec.ui.SlidesScreen
import org.mibetec.mibetec.ui.StatsScreen
import org.mibetec.mibetec.ui.StreakDialog
import org.mibetec.mibetec.ui.SwQuizScreen
import org.mibetec.mibetec.ui.SwYearsScreen
import org.mibetec.mibetec.ui.TgQuizScreen
import org.mibetec.mibetec.ui.TgYearsScreen
import org.mibetec.mibetec.ui.UnitMapScreen
import org.mibetec.mibetec.ui.VocabExercise
import org.mibetec.mibetec.ui.appTypography

/* ───────────── animated content scopes ───────────── */

@Composable
private fun AnimatedContentScope.animatedRoute(vm: AppViewModel, route: Route) {
    val subject = route.subject
    // A route with no subject falls back to the palette accent; otherwise the subject's accent for
    // the current mode is used.
    val accent = subject?.accent(vm.mode) ?: vm.palette.accent
    Themed(vm, accent) { RouteContent(route, vm) }
}

@Composable
private fun AnimatedVisibilityScope.searchContent(vm: AppViewModel) {
    // The full-size Box gives SearchScreen the whole animated area.
    Box(Modifier.fillMaxSize()) {
        SearchScreen(vm)
    }
}

/*
 * Sets up the app's top-level Compose UI. It supplies theme values from the view model through
 * composition locals and runs startup tasks once. It animates between screens by route, draws the
 * search overlay and dialogs above the screen, and maps the system back press to whichever layer
 * is open on top.
 */
@Composable
private fun Themed(vm: AppViewModel, accent: Accent, content: @Composable () -> Unit) {
    // The palette is read once, so the locals and themedBody receive the same instance during this
    // composition.
    val palette = vm.palette
    CompositionLocalProvider(
        LocalPalette provides palette,
        LocalAccent provides accent,
        LocalDisplayFont provides vm.platform.displayFont,
    ) {
        themedBody(palette, accent, vm, content)
    }
}

/** Live theme: follows the palette stored in the view model. */
@Composable
fun MibetecApp(vm: AppViewModel) {
    // The accent is taken from the stored palette, so changing vm.palette also changes the accent.
    Themed(vm, vm.palette.accent) { mibetecAppContent(vm) }
}

/**
 * Handle back (the Escape key). Returns true when the app consumed the event (closed a
 * dialog or navigated back a level), so the key event goes no further.
 * Priority is roughly "what's on top of the screen first".
 */
fun AppViewModel.handleBack(): Boolean = when {
    // Tutorial is handled first so back closes it.
    tutorialOpen -> { completeTutorial(); true }
    // Only the first matching branch runs, so each back press closes one layer. For example, with
    // both the leaderboard and the paywall open, the first press closes the leaderboard and the
    // second closes the paywall.
    schoolPickerOpen -> { closeSchoolPicker(); true }
    gradAiOpen -> { closeGradAi(); true }
    leaderboardOpen -> { closeLeaderboard(); true }
    streakModal != null -> { dismissStreakModal(); true }
    premiumCelebrationPlan != null -> { dismissPremiumCelebration(); true }
    paywallReason != null -> { closePaywall(); true }
    activeVideo != null -> { closeVideo(); true }
    searchOpen -> { searchOpen = false; true }
    // This is the only false result: nothing is open and there is no earlier level to return to.
    !canGoBack -> false           // top-level tab: the key is left unhandled
    else -> { back(); true }
}

/** The theme-wrapped app body: routing, overlays and dialogs. */
@Composable
private fun MibetecAppBody(vm: AppViewModel) {
    // Keyed on Unit, this runs when the body first enters composition, not on each recomposition.
    // The steps run in order, so the paywall check comes at least 700 ms later.
    LaunchedEffect(Unit) {
        // Silent update check on launch.
        vm.checkUpdate(false)
        // Sync the account state.
        vm.syncAccount(false)
        // After a short delay, maybe show the launch paywall.
        delay(700)
        vm.maybeShowLaunchPaywall()
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // During a transition the content lambda is called for both the outgoing and the incoming
        // route, so animatedRoute must render whichever route r it is given.
        AnimatedContent(
            targetState = vm.route,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = { bodyTransition(vm, this) },
            label = "screen",
        ) { r -> animatedRoute(vm, r) }

        // Search panel overlay.
        AnimatedVisibility(
            visible = vm.searchOpen,
            enter = fadeIn(tween(160)),
            exit = fadeOut(tween(120)),
        ) { searchContent(vm) }

        InteractiveVideoPlayer(vm)

        // Modals / sheets (conditionally onscreen).
        PaywallDialog(vm)
        StreakDialog(vm)
        LeaderboardDialog(vm)
        GradAiDialog(vm)
        SchoolPickerDialog(vm)
        // Later children of the Box draw on top, so this dialog appears above the earlier ones
        // when several are shown.
        OnboardingDialog(vm)
    }

}

/*
 * Builds the app's root composable from a view model that supplies the accent, palette, colour
 * mode and platform font. MibetecApp wraps everything in a Material theme built from that state,
 * then fills the screen with a background-coloured Surface that hosts MibetecAppBody.
 * bodyTransition chooses the animation between two routes: a plain crossfade when both are root
 * routes, otherwise a fade with a horizontal slide whose direction follows vm.navigatingForward.
 * Lambdas at the end turn an Int into the matching per-course lesson route.
 */
@Composable
private fun themedBody(
    palette: Palette,
    accent: Accent,
    vm: AppViewModel,
    content: @Composable () -> Unit
) {
    // Only ColorMode.Dark selects the dark base; every other mode falls back to the light scheme.
    // In dark mode, content on accent colours uses palette.paper instead of white.
    val dark = vm.mode == ColorMode.Dark
    val base = if (dark) darkColorScheme() else lightColorScheme()
    // Map the app palette and accent onto the Material roles; roles not set keep the base scheme's values.
    val scheme = base.copy(
        primary = accent.text,
        onPrimary = if (dark) palette.paper else Color.White,
        primaryContainer = accent.soft,
        onPrimaryContainer = palette.ink,
        secondary = accent.text,
        onSecondary = if (dark) palette.paper else Color.White,
        secondaryContainer = accent.soft,
        onSecondaryContainer = palette.ink,
        tertiary = palette.warning,
        onTertiary = if (dark) palette.paper else Color.White,
        background = palette.paper,
        onBackground = palette.ink,
        surface = palette.paper,
        onSurface = palette.ink,
        surfaceVariant = palette.sunken,
        onSurfaceVariant = palette.ink2,
        surfaceContainerLowest = palette.surface,
        surfaceContainerLow = palette.surface,
        surfaceContainer = palette.surface,
        surfaceContainerHigh = palette.surface,
        surfaceContainerHighest = palette.sunken,
        outline = palette.ink3,
        outlineVariant = palette.line,
        error = palette.error,
        onError = Color.White,
        errorContainer = palette.errorSoft,
        onErrorContainer = palette.ink,
    )
    // The typography follows the platform's display font, so content gets both the mapped colours
    // and the fonts.
    MaterialTheme(colorScheme = scheme, typography = appTypography(vm.platform.displayFont), content = content)
}

@Composable
private fun mibetecAppContent(vm: AppViewModel) {
    // The Surface takes the scheme's background, which is palette.paper.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        MibetecAppBody(vm)
    }
}

private fun bodyTransition(vm: AppViewModel, scope: AnimatedContentTransitionScope<Route>): ContentTransform {
    val root = scope.targetState.isRoot && scope.initialState.isRoot
    // Slide offsets are fractions of the full width. With a width of 1000 px, forward navigation
    // brings the new screen in from 200 px right while the old one leaves 125 px left; back
    // navigation mirrors this.
    return when {
        // Moving between two root routes only crossfades (180 ms in, 140 ms out), with no slide.
        root -> fadeIn(tween(180)) togetherWith fadeOut(tween(140))
        // Forward navigation slides in from the right, back navigation from the left.
        vm.navigatingForward -> (fadeIn(tween(220)) + slideInHorizontally(tween(220)) { it / 5 }) togetherWith
            (fadeOut(tween(150)) + slideOutHorizontally(tween(150)) { -it / 8 })
        else -> (fadeIn(tween(220)) + slideInHorizontally(tween(220)) { -it / 8 }) togetherWith
            (fadeOut(tween(150)) + slideOutHorizontally(tween(150)) { it / 5 })
    }
}

// Route factories for the per-course lesson screens.
private val net2LessonRoute: (Int) -> Route = { Route.Net2Lesson(it) }

private val net3LessonRoute: (Int) -> Route = { Route.Net3Lesson(it) }
private val net4LessonRoute: (Int) -> Route = { Route.Net4Lesson(it) }
/**
 * The hw factories follow the same pattern as the net ones, passing the Int unchanged to the route
 * constructor.
 */
private val hw2LessonRoute: (Int) -> Route = { Route.Hw2Lesson(it) }
private val hw3LessonRoute: (Int) -> Route = { Route.Hw3Lesson(it) }
private val hw4LessonRoute: (Int) -> Route = { Route.Hw4Lesson(it) }

/*
 * Turns the current navigation Route into the composable screen that shows it, reading lesson data
 * from vm.content, done flags from vm.progress and display text through vm.tr. Most subject
 * families follow one chain: a Map route lists rows that lead to Lesson routes, a Lesson route
 * shows slides, and the slides' finish callback calls vm.replace with the matching Ex route, which
 * hosts the quiz or exercise. Net and Hw years 2 to 4 use ItYearScreen and ChoiceLessonScreen, CS
 * lessons open CodeLessonScreen directly, and Czech grammar rows lead straight to an exercise.
 * Lesson branches that find no lesson for an id draw nothing.
 */
// Draws the screen that belongs to the given route.
@Composable
private fun RouteContent(route: Route, vm: AppViewModel) {
    // Reading tick subscribes to store writes, so the done flags of the rows below stay current.
    vm.tick
    // Branches written without is match routes that are single objects, compared by equality.
    // Branches with is match route classes that carry a year, id, code or key, and they smart-cast
    // route so those properties can be read. A new Route variant is shown only once it gets its
    // own branch here.
    when (route) {
        // Both routes resolve to HomeScreen, so navigating to either one shows the same screen.
        Route.Welcome, Route.Subjects -> HomeScreen(vm)
        Route.Stats -> StatsScreen(vm)
        Route.Settings -> SettingsScreen(vm)
        Route.Mistakes -> MistakesScreen(vm)
        is Route.Exam -> ExamScreen(vm, route.subjectKey)
        Route.DeHome -> DeHomeScreen(vm)

        is Route.DeMap -> LessonListScreen(
            vm, vm.tr("de_year" + route.year), vm.tr("de_y" + route.year + "_sub"),
            vm.content.deYear(route.year).map { e ->
                val id = e.int("id")
                // Header keys are built by concatenation, so year 2 gives de_year2 and de_y2_sub.
                // Each entry of deYear(year) supplies its int id. The row shows the translated
                // titleKey, takes its done flag from progress.deDone(year, id) and targets
                // DeLesson with the same year and id, so an entry with id 5 in year 2 opens
                // DeLesson(2, 5).
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.deDone(route.year, id), Route.DeLesson(route.year, id))
            }
        )
        is Route.DeLesson -> {
            // The elvis return leaves the composable before SlidesScreen when deLesson finds no
            // lesson for this year and id, so an unknown pair draws nothing instead of reading
            // fields from null.
            val lesson = vm.content.deLesson(route.year, route.id) ?: return
            // SlidesScreen gets the translated title and subtitle, the raw slides array and a
            // finish callback. remember keyed on vm and route hands back the same lambda on every
            // recomposition and builds a new one only when either key changes, so the callback
            // always carries the ids of the route on screen. The callback calls vm.replace with
            // DeEx for the same year and id.
            SlidesScreen(
                vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.DeEx(route.year, route.id)) } }
            )
        }
        is Route.DeEx -> {
            // Here the lesson lookup is passed on as it comes, null included, without the early
            // return used by the slides branch.
            val lesson = vm.content.deLesson(route.year, route.id)
            // This call form adds Locale.GERMANY, the looked-up lesson and a completion callback
            // that calls vm.markDe with the route's year and id; remember keeps that callback
            // stable across recompositions for the same vm and route.
            EngExScreen(vm, route.year, route.id, Locale.GERMANY, lesson,
                remember(vm, route) { { vm.markDe(route.year, route.id) } })
        }

        // Roadmap and the unit routes below pass the unit id, and for GermanEx also the exercise
        // value, straight to their screens; no content lookup happens in these branches.
        Route.Roadmap -> RoadmapScreen(vm)
        is Route.UnitMap -> UnitMapScreen(vm, route.unitId)
        is Route.GermanEx -> GermanExercise(vm, route.unitId, route.ex)
        is Route.Vocab -> VocabExercise(vm, route.unitId)

        // The Net family starts at NetYears; year 1 is listed in this function from
        // content.netLessons, while years 2 to 4 hand their lists to ItYearScreen.
        Route.NetYears -> NetYearsScreen(vm)
        // Year 1 has no year parameter, so the header uses the fixed keys net_year1 and net_sub.
        Route.NetMap -> LessonListScreen(
            vm, vm.tr("net_year1"), vm.tr("net_sub"),
            vm.content.netLessons.map { e ->
                val id = e.int("id")
                // Each row's done flag comes from progress.netDone(id), and a row for id 3 targets
                // NetLesson(3).
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.netDone(id), Route.NetLesson(id))
            }
        )
        is Route.NetLesson -> {
            // A missing lesson for this id ends the branch before SlidesScreen. The finish
            // callback replaces the route with NetEx for the same id, which NetQuizScreen renders.
            val lesson = vm.content.netLesson(route.id) ?: return
            SlidesScreen(
                vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.NetEx(route.id)) } }
            )
        }
        is Route.NetEx -> NetQuizScreen(vm, route.id)

        // ItYearScreen gets the course key net2 and the title and subtitle keys, and builds the
        // lesson list itself. The trailing lambda turns each value it is handed into a Net2Lesson
        // route, so this branch decides only where a row leads.
        Route.Net2Map -> ItYearScreen(vm, "net2", "net_year2", "net2_sub") { Route.Net2Lesson(it) }
        is Route.Net2Lesson -> {
            // The course key net2 must be the same string in the map, the lesson lookup, the
            // exercise lookup and the markCourse call; with a different string one branch would
            // read another course's lessons or record progress under another key. Net2Ex passes
            // its lookup, null included, to ChoiceLessonScreen with a remembered callback that
            // calls markCourse with net2 and the id.
            val lesson = vm.content.itLesson("net2", route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Net2Ex(route.id)) } })
        }
        is Route.Net2Ex -> ChoiceLessonScreen(vm, vm.content.itLesson("net2", route.id),
            remember(vm, route) { { vm.markCourse("net2", route.id) } })

        // Net3 repeats the Net2 chain with the course key net3 in every call, ending in
        // ChoiceLessonScreen and markCourse with net3.
        Route.Net3Map -> ItYearScreen(vm, "net3", "net_year3", "net3_sub") { Route.Net3Lesson(it) }
        is Route.Net3Lesson -> {
            // No net3 lesson for this id ends the branch with nothing drawn.
            val lesson = vm.content.itLesson("net3", route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Net3Ex(route.id)) } })
        }
        is Route.Net3Ex -> ChoiceLessonScreen(vm, vm.content.itLesson("net3", route.id),
            remember(vm, route) { { vm.markCourse("net3", route.id) } })

        // Net4 is the same chain keyed by net4, with the title keys net_year4 and net4_sub.
        Route.Net4Map -> ItYearScreen(vm, "net4", "net_year4", "net4_sub") { Route.Net4Lesson(it) }
        is Route.Net4Lesson -> {
            // No net4 lesson for this id ends the branch with nothing drawn.
            val lesson = vm.content.itLesson("net4", route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Net4Ex(route.id)) } })
        }
        is Route.Net4Ex -> ChoiceLessonScreen(vm, vm.content.itLesson("net4", route.id),
            remember(vm, route) { { vm.markCourse("net4", route.id) } })

        // The Hw family mirrors Net: year 1 is listed in this function, and years 2 to 4 use
        // ItYearScreen with the course keys hw2 to hw4.
        Route.HwYears -> HwYearsScreen(vm)
        // Year 1 uses the fixed keys hw_year1 and hw_sub and lists content.hw.
        Route.HwMap -> LessonListScreen(
            vm, vm.tr("hw_year1"), vm.tr("hw_sub"),
            vm.content.hw.map { e ->
                val id = e.int("id")
                // Done flags come from progress.hwDone(id); a row for id 4 targets HwLesson(4).
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.hwDone(id), Route.HwLesson(id))
            }
        )
        is Route.HwLesson -> {
            // hwLesson yields nothing for an unknown id, which ends the branch. Finishing the
            // slides replaces the route with HwEx, rendered by HwQuizScreen.
            val lesson = vm.content.hwLesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.HwEx(route.id)) } })
        }
        is Route.HwEx -> HwQuizScreen(vm, route.id)

        // Same ItYearScreen pattern as Net2, with the course key hw2 used for the lesson lookup,
        // the exercise lookup and markCourse.
        Route.Hw2Map -> ItYearScreen(vm, "hw2", "hw_year2", "hw2_sub") { Route.Hw2Lesson(it) }
        is Route.Hw2Lesson -> {
            val lesson = vm.content.itLesson("hw2", route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Hw2Ex(route.id)) } })
        }
        is Route.Hw2Ex -> ChoiceLessonScreen(vm, vm.content.itLesson("hw2", route.id),
            remember(vm, route) { { vm.markCourse("hw2", route.id) } })

        // Hw3 uses the course key hw3 throughout the chain.
        Route.Hw3Map -> ItYearScreen(vm, "hw3", "hw_year3", "hw3_sub") { Route.Hw3Lesson(it) }
        is Route.Hw3Lesson -> {
            val lesson = vm.content.itLesson("hw3", route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Hw3Ex(route.id)) } })
        }
        is Route.Hw3Ex -> ChoiceLessonScreen(vm, vm.content.itLesson("hw3", route.id),
            remember(vm, route) { { vm.markCourse("hw3", route.id) } })

        // Hw4 uses the course key hw4 throughout, ending in markCourse with hw4 and the id.
        Route.Hw4Map -> ItYearScreen(vm, "hw4", "hw_year4", "hw4_sub") { Route.Hw4Lesson(it) }
        is Route.Hw4Lesson -> {
            val lesson = vm.content.itLesson("hw4", route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Hw4Ex(route.id)) } })
        }
        is Route.Hw4Ex -> ChoiceLessonScreen(vm, vm.content.itLesson("hw4", route.id),
            remember(vm, route) { { vm.markCourse("hw4", route.id) } })

        // English routes carry the year as a value, as German ones do, instead of having one route
        // per year.
        Route.EnYears -> EnYearsScreen(vm)
        is Route.EnMap -> LessonListScreen(
            vm, vm.tr("en_year" + route.year), vm.tr("en_y" + route.year + "_sub"),
            vm.content.enYear(route.year).map { e ->
                val id = e.int("id")
                // For year 3 the header keys become en_year3 and en_y3_sub. Done flags come from
                // progress.enDone(year, id), and rows target EnLesson with the same year and id.
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.enDone(route.year, id), Route.EnLesson(route.year, id))
            }
        )
        is Route.EnLesson -> {
            // An unknown year and id pair ends the branch. Otherwise finishing the slides replaces
            // the route with EnEx, which uses the short EngExScreen call form with only the year
            // and id, unlike the German branch.
            val lesson = vm.content.enLesson(route.year, route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.EnEx(route.year, route.id)) } })
        }
        is Route.EnEx -> EngExScreen(vm, route.year, route.id)

        // The On family has one route per year instead of a year value: years 1 to 4 each read
        // their own content list, their own progress check and their own quiz screen.
        Route.OnYears -> OnYearsScreen(vm)
        // Year 1 uses the keys on_year1 and on_sub and lists content.on.
        Route.OnMap -> LessonListScreen(
            vm, vm.tr("on_year1"), vm.tr("on_sub"),
            vm.content.on.map { e ->
                val id = e.int("id")
                // Done flags come from progress.onDone(id); rows target OnLesson with the entry's
                // id.
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.onDone(id), Route.OnLesson(id))
            }
        )
        is Route.OnLesson -> {
            // A missing lesson ends the branch. The finish callback replaces the route with OnEx,
            // shown by OnQuizScreen.
            val lesson = vm.content.onLesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.OnEx(route.id)) } })
        }
        is Route.OnEx -> OnQuizScreen(vm, route.id)
        // Year 2 pairs the title key on_year2 with the subtitle key on2_sub and lists content.on2;
        // its exercise goes to On2QuizScreen.
        Route.On2Map -> LessonListScreen(
            vm, vm.tr("on_year2"), vm.tr("on2_sub"),
            vm.content.on2.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.on2Done(id), Route.On2Lesson(id))
            }
        )
        is Route.On2Lesson -> {
            // A missing on2 lesson ends the branch before SlidesScreen.
            val lesson = vm.content.on2Lesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.On2Ex(route.id)) } })
        }
        is Route.On2Ex -> On2QuizScreen(vm, route.id)
        // Year 3 reads content.on3 and progress.on3Done, and its exercise goes to On3QuizScreen.
        Route.On3Map -> LessonListScreen(
            vm, vm.tr("on_year3"), vm.tr("on3_sub"),
            vm.content.on3.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.on3Done(id), Route.On3Lesson(id))
            }
        )
        is Route.On3Lesson -> {
            val lesson = vm.content.on3Lesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.On3Ex(route.id)) } })
        }
        is Route.On3Ex -> On3QuizScreen(vm, route.id)
        // Year 4 reads content.on4 and progress.on4Done, and its exercise goes to On4QuizScreen.
        Route.On4Map -> LessonListScreen(
            vm, vm.tr("on_year4"), vm.tr("on4_sub"),
            vm.content.on4.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.on4Done(id), Route.On4Lesson(id))
            }
        )
        is Route.On4Lesson -> {
            val lesson = vm.content.on4Lesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.On4Ex(route.id)) } })
        }
        is Route.On4Ex -> On4QuizScreen(vm, route.id)

        // Literature years 1 to 4 share LitQuizScreen; its second argument is the number of the
        // route family, 1 for the Lit routes.
        Route.LitYears -> LitYearsScreen(vm)
        Route.LitMap -> LessonListScreen(
            vm, vm.tr("lit_year1"), vm.tr("lit_sub"),
            vm.content.lit.map { e ->
                val id = e.int("id")
                // Done flags come from progress.litDone(id); a row for id 2 targets LitLesson(2).
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.litDone(id), Route.LitLesson(id))
            }
        )
        is Route.LitLesson -> {
            // A missing lesson ends the branch. Finishing the slides replaces the route with
            // LitEx, which calls LitQuizScreen with 1.
            val lesson = vm.content.litLesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.LitEx(route.id)) } })
        }
        is Route.LitEx -> LitQuizScreen(vm, 1, route.id)
        // Lit2 lists content.lit2, and Lit2Ex passes 2 to LitQuizScreen, as Lit3Ex passes 3 and
        // Lit4Ex passes 4.
        Route.Lit2Map -> LessonListScreen(
            vm, vm.tr("lit_year2"), vm.tr("lit2_sub"),
            vm.content.lit2.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.lit2Done(id), Route.Lit2Lesson(id))
            }
        )
        is Route.Lit2Lesson -> {
            val lesson = vm.content.lit2Lesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Lit2Ex(route.id)) } })
        }
        is Route.Lit2Ex -> LitQuizScreen(vm, 2, route.id)
        // Lit3 reads content.lit3 and progress.lit3Done.
        Route.Lit3Map -> LessonListScreen(
            vm, vm.tr("lit_year3"), vm.tr("lit3_sub"),
            vm.content.lit3.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.lit3Done(id), Route.Lit3Lesson(id))
            }
        )
        is Route.Lit3Lesson -> {
            val lesson = vm.content.lit3Lesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Lit3Ex(route.id)) } })
        }
        is Route.Lit3Ex -> LitQuizScreen(vm, 3, route.id)
        // Lit4 reads content.lit4 and progress.lit4Done.
        Route.Lit4Map -> LessonListScreen(
            vm, vm.tr("lit_year4"), vm.tr("lit4_sub"),
            vm.content.lit4.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.lit4Done(id), Route.Lit4Lesson(id))
            }
        )
        is Route.Lit4Lesson -> {
            val lesson = vm.content.lit4Lesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Lit4Ex(route.id)) } })
        }
        is Route.Lit4Ex -> LitQuizScreen(vm, 4, route.id)

        // Maths has a level below year 1. Mat0 routes read content.mat0 and pass 0 to
        // MathPracticeScreen, while MatEx passes 1 and Mat2Ex to Mat4Ex pass 2 to 4.
        Route.MatYears -> MatYearsScreen(vm)
        // Mat0 uses the keys mat0_year and mat0_sub, so its header keys do not follow the
        // mat_yearN pattern of the later levels.
        Route.Mat0Map -> LessonListScreen(
            vm, vm.tr("mat0_year"), vm.tr("mat0_sub"),
            vm.content.mat0.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.mat0Done(id), Route.Mat0Lesson(id))
            }
        )
        is Route.Mat0Lesson -> {
            // When mat0Lesson finds no lesson for this id, the branch draws nothing.
            val lesson = vm.content.mat0Lesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Mat0Ex(route.id)) } })
        }
        is Route.Mat0Ex -> MathPracticeScreen(vm, 0, route.id)
        Route.MatMap -> LessonListScreen(
            vm, vm.tr("mat_year1"), vm.tr("mat_sub"),
            vm.content.mat.map { e ->
                val id = e.int("id")
                // Level 1 done flags come from progress.matDone(id), and rows target MatLesson.
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.matDone(id), Route.MatLesson(id))
            }
        )
        is Route.MatLesson -> {
            // A missing lesson ends the branch; finishing the slides replaces the route with
            // MatEx.
            val lesson = vm.content.matLesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.MatEx(route.id)) } })
        }
        is Route.MatEx -> MathPracticeScreen(vm, 1, route.id)
        Route.Mat2Map -> LessonListScreen(
            vm, vm.tr("mat_year2"), vm.tr("mat2_sub"),
            vm.content.mat2.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.mat2Done(id), Route.Mat2Lesson(id))
            }
        )
        is Route.Mat2Lesson -> {
            val lesson = vm.content.mat2Lesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Mat2Ex(route.id)) } })
        }
        is Route.Mat2Ex -> MathPracticeScreen(vm, 2, route.id)
        Route.Mat3Map -> LessonListScreen(
            vm, vm.tr("mat_year3"), vm.tr("mat3_sub"),
            vm.content.mat3.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.mat3Done(id), Route.Mat3Lesson(id))
            }
        )
        is Route.Mat3Lesson -> {
            val lesson = vm.content.mat3Lesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Mat3Ex(route.id)) } })
        }
        is Route.Mat3Ex -> MathPracticeScreen(vm, 3, route.id)
        Route.Mat4Map -> LessonListScreen(
            vm, vm.tr("mat_year4"), vm.tr("mat4_sub"),
            vm.content.mat4.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.mat4Done(id), Route.Mat4Lesson(id))
            }
        )
        is Route.Mat4Lesson -> {
            val lesson = vm.content.mat4Lesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Mat4Ex(route.id)) } })
        }
        is Route.Mat4Ex -> MathPracticeScreen(vm, 4, route.id)

        // Physics, and the Tg, Pg and Sw families below, repeat the numbered chain: levels 1 to 4,
        // each with its own list and progress check, and a quiz screen that receives the level
        // number together with the lesson id.
        Route.FyzYears -> FyzYearsScreen(vm)
        Route.FyzMap -> LessonListScreen(
            vm, vm.tr("fyz_year1"), vm.tr("fyz_sub"),
            vm.content.fyz.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.fyzDone(id), Route.FyzLesson(id))
            }
        )
        is Route.FyzLesson -> {
            // A missing lesson ends the branch; FyzEx then calls FyzQuizScreen with level 1.
            val lesson = vm.content.fyzLesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.FyzEx(route.id)) } })
        }
        is Route.FyzEx -> FyzQuizScreen(vm, 1, route.id)
        // Fyz2 reads content.fyz2 and progress.fyz2Done, and its quiz gets level 2.
        Route.Fyz2Map -> LessonListScreen(
            vm, vm.tr("fyz_year2"), vm.tr("fyz2_sub"),
            vm.content.fyz2.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.fyz2Done(id), Route.Fyz2Lesson(id))
            }
        )
        is Route.Fyz2Lesson -> {
            val lesson = vm.content.fyz2Lesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Fyz2Ex(route.id)) } })
        }
        is Route.Fyz2Ex -> FyzQuizScreen(vm, 2, route.id)
        Route.Fyz3Map -> LessonListScreen(
            vm, vm.tr("fyz_year3"), vm.tr("fyz3_sub"),
            vm.content.fyz3.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.fyz3Done(id), Route.Fyz3Lesson(id))
            }
        )
        is Route.Fyz3Lesson -> {
            val lesson = vm.content.fyz3Lesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Fyz3Ex(route.id)) } })
        }
        is Route.Fyz3Ex -> FyzQuizScreen(vm, 3, route.id)
        Route.Fyz4Map -> LessonListScreen(
            vm, vm.tr("fyz_year4"), vm.tr("fyz4_sub"),
            vm.content.fyz4.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.fyz4Done(id), Route.Fyz4Lesson(id))
            }
        )
        is Route.Fyz4Lesson -> {
            val lesson = vm.content.fyz4Lesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Fyz4Ex(route.id)) } })
        }
        is Route.Fyz4Ex -> FyzQuizScreen(vm, 4, route.id)

        // Tg quizzes get level 1 for TgEx up to 4 for Tg4Ex.
        Route.TgYears -> TgYearsScreen(vm)
        Route.TgMap -> LessonListScreen(
            vm, vm.tr("tg_year1"), vm.tr("tg_sub"),
            vm.content.tg.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.tgDone(id), Route.TgLesson(id))
            }
        )
        is Route.TgLesson -> {
            // A missing tg lesson ends the branch before SlidesScreen.
            val lesson = vm.content.tgLesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.TgEx(route.id)) } })
        }
        is Route.TgEx -> TgQuizScreen(vm, 1, route.id)
        Route.Tg2Map -> LessonListScreen(
            vm, vm.tr("tg_year2"), vm.tr("tg2_sub"),
            vm.content.tg2.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.tg2Done(id), Route.Tg2Lesson(id))
            }
        )
        is Route.Tg2Lesson -> {
            val lesson = vm.content.tg2Lesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Tg2Ex(route.id)) } })
        }
        is Route.Tg2Ex -> TgQuizScreen(vm, 2, route.id)
        Route.Tg3Map -> LessonListScreen(
            vm, vm.tr("tg_year3"), vm.tr("tg3_sub"),
            vm.content.tg3.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.tg3Done(id), Route.Tg3Lesson(id))
            }
        )
        is Route.Tg3Lesson -> {
            val lesson = vm.content.tg3Lesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Tg3Ex(route.id)) } })
        }
        is Route.Tg3Ex -> TgQuizScreen(vm, 3, route.id)
        Route.Tg4Map -> LessonListScreen(
            vm, vm.tr("tg_year4"), vm.tr("tg4_sub"),
            vm.content.tg4.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.tg4Done(id), Route.Tg4Lesson(id))
            }
        )
        is Route.Tg4Lesson -> {
            val lesson = vm.content.tg4Lesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Tg4Ex(route.id)) } })
        }
        is Route.Tg4Ex -> TgQuizScreen(vm, 4, route.id)

        // Pg quizzes get level 1 for PgEx up to 4 for Pg4Ex.
        Route.PgYears -> PgYearsScreen(vm)
        Route.PgMap -> LessonListScreen(
            vm, vm.tr("pg_year1"), vm.tr("pg_sub"),
            vm.content.pg.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.pgDone(id), Route.PgLesson(id))
            }
        )
        is Route.PgLesson -> {
            // A missing pg lesson ends the branch before SlidesScreen.
            val lesson = vm.content.pgLesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.PgEx(route.id)) } })
        }
        is Route.PgEx -> PgQuizScreen(vm, 1, route.id)
        Route.Pg2Map -> LessonListScreen(
            vm, vm.tr("pg_year2"), vm.tr("pg2_sub"),
            vm.content.pg2.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.pg2Done(id), Route.Pg2Lesson(id))
            }
        )
        is Route.Pg2Lesson -> {
            val lesson = vm.content.pg2Lesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Pg2Ex(route.id)) } })
        }
        is Route.Pg2Ex -> PgQuizScreen(vm, 2, route.id)
        Route.Pg3Map -> LessonListScreen(
            vm, vm.tr("pg_year3"), vm.tr("pg3_sub"),
            vm.content.pg3.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.pg3Done(id), Route.Pg3Lesson(id))
            }
        )
        is Route.Pg3Lesson -> {
            val lesson = vm.content.pg3Lesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Pg3Ex(route.id)) } })
        }
        is Route.Pg3Ex -> PgQuizScreen(vm, 3, route.id)
        Route.Pg4Map -> LessonListScreen(
            vm, vm.tr("pg_year4"), vm.tr("pg4_sub"),
            vm.content.pg4.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.pg4Done(id), Route.Pg4Lesson(id))
            }
        )
        is Route.Pg4Lesson -> {
            val lesson = vm.content.pg4Lesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Pg4Ex(route.id)) } })
        }
        is Route.Pg4Ex -> PgQuizScreen(vm, 4, route.id)

        // Sw quizzes get level 1 for SwEx up to 4 for Sw4Ex.
        Route.SwYears -> SwYearsScreen(vm)
        Route.SwMap -> LessonListScreen(
            vm, vm.tr("sw_year1"), vm.tr("sw_sub"),
            vm.content.sw.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.swDone(id), Route.SwLesson(id))
            }
        )
        is Route.SwLesson -> {
            // A missing sw lesson ends the branch before SlidesScreen.
            val lesson = vm.content.swLesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.SwEx(route.id)) } })
        }
        is Route.SwEx -> SwQuizScreen(vm, 1, route.id)
        Route.Sw2Map -> LessonListScreen(
            vm, vm.tr("sw_year2"), vm.tr("sw2_sub"),
            vm.content.sw2.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.sw2Done(id), Route.Sw2Lesson(id))
            }
        )
        is Route.Sw2Lesson -> {
            val lesson = vm.content.sw2Lesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Sw2Ex(route.id)) } })
        }
        is Route.Sw2Ex -> SwQuizScreen(vm, 2, route.id)
        Route.Sw3Map -> LessonListScreen(
            vm, vm.tr("sw_year3"), vm.tr("sw3_sub"),
            vm.content.sw3.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.sw3Done(id), Route.Sw3Lesson(id))
            }
        )
        is Route.Sw3Lesson -> {
            val lesson = vm.content.sw3Lesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Sw3Ex(route.id)) } })
        }
        is Route.Sw3Ex -> SwQuizScreen(vm, 3, route.id)
        Route.Sw4Map -> LessonListScreen(
            vm, vm.tr("sw_year4"), vm.tr("sw4_sub"),
            vm.content.sw4.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.sw4Done(id), Route.Sw4Lesson(id))
            }
        )
        is Route.Sw4Lesson -> {
            val lesson = vm.content.sw4Lesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.Sw4Ex(route.id)) } })
        }
        is Route.Sw4Ex -> SwQuizScreen(vm, 4, route.id)

        // CS has no slide or exercise step: a row opens a lesson route that goes straight to
        // CodeLessonScreen.
        Route.CsYears -> CsYearsScreen(vm)
        Route.CsMap -> LessonListScreen(
            vm, vm.tr("cs_year1"), vm.tr("cs_sub"),
            vm.content.cs.map { e ->
                val id = e.int("id")
                // Done flags come from progress.csDone(id); rows target CsLesson with the entry's
                // id.
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.csDone(id), Route.CsLesson(id))
            }
        )
        is Route.CsLesson -> {
            // A missing lesson ends the branch. CodeLessonScreen receives the whole lesson object
            // and a remembered callback that calls vm.markCs with the id.
            val lesson = vm.content.csLesson(route.id) ?: return
            CodeLessonScreen(vm, lesson, remember(vm, route) { { vm.markCs(route.id) } })
        }
        // Each CS year calls its own mark function, markCs2 here and markCs3 and markCs4 below,
        // while its rows read cs2Done to cs4Done.
        Route.Cs2Map -> LessonListScreen(
            vm, vm.tr("cs_year2"), vm.tr("cs2_sub"),
            vm.content.cs2.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.cs2Done(id), Route.Cs2Lesson(id))
            }
        )
        is Route.Cs2Lesson -> {
            // A missing cs2 lesson ends the branch; the callback calls vm.markCs2 with the id.
            val lesson = vm.content.cs2Lesson(route.id) ?: return
            CodeLessonScreen(vm, lesson, remember(vm, route) { { vm.markCs2(route.id) } })
        }
        Route.Cs3Map -> LessonListScreen(
            vm, vm.tr("cs_year3"), vm.tr("cs3_sub"),
            vm.content.cs3.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.cs3Done(id), Route.Cs3Lesson(id))
            }
        )
        is Route.Cs3Lesson -> {
            val lesson = vm.content.cs3Lesson(route.id) ?: return
            CodeLessonScreen(vm, lesson, remember(vm, route) { { vm.markCs3(route.id) } })
        }
        Route.Cs4Map -> LessonListScreen(
            vm, vm.tr("cs_year4"), vm.tr("cs4_sub"),
            vm.content.cs4.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.cs4Done(id), Route.Cs4Lesson(id))
            }
        )
        is Route.Cs4Lesson -> {
            val lesson = vm.content.cs4Lesson(route.id) ?: return
            CodeLessonScreen(vm, lesson, remember(vm, route) { { vm.markCs4(route.id) } })
        }

        // Natural sciences
        Route.SciMap -> SciMapScreen(vm)
        // The title key here is a plain word rather than a year key. Rows read chemDone, and the
        // exercise goes to SciQuizScreen with the subject string chem.
        Route.ChemMap -> LessonListScreen(
            vm, vm.tr("Chemie"), vm.tr("chem_sub"),
            vm.content.chem.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.chemDone(id), Route.ChemLesson(id))
            }
        )
        is Route.ChemLesson -> {
            // A missing chemistry lesson ends the branch; finishing the slides replaces the route
            // with ChemEx.
            val lesson = vm.content.chemLesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.ChemEx(route.id)) } })
        }
        is Route.ChemEx -> SciQuizScreen(vm, "chem", route.id)
        // Biology follows the chemistry chain, passing the string bio to SciQuizScreen.
        Route.BioMap -> LessonListScreen(
            vm, vm.tr("Biologie"), vm.tr("bio_sub"),
            vm.content.bio.map { e ->
                val id = e.int("id")
                LessonRow(vm.tr(e.str("titleKey")), vm.progress.bioDone(id), Route.BioLesson(id))
            }
        )
        is Route.BioLesson -> {
            // A missing biology lesson ends the branch; finishing the slides replaces the route
            // with BioEx.
            val lesson = vm.content.bioLesson(route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.BioEx(route.id)) } })
        }
        is Route.BioEx -> SciQuizScreen(vm, "bio", route.id)

        // Czech language
        Route.CzechMap -> CzechMapScreen(vm)
        // Grammar rows show the entry's name field as it is, without vm.tr, and target MluvEx
        // directly, so there is no slides step. The id becomes the route's n, and the done flag
        // comes from progress.mluvDone(n).
        Route.Mluvnice -> LessonListScreen(
            vm, vm.tr("Mluvnice"), vm.tr("mluv_sub"),
            vm.content.mluvnice.map { e ->
                val n = e.int("id"); LessonRow(e.str("name"), vm.progress.mluvDone(n), Route.MluvEx(n))
            }
        )
        is Route.MluvEx -> MluvExercise(vm, route.n)

        // Reading list and books
        Route.ReadingList -> BookListScreen(vm)
        is Route.Book -> BookScreen(vm, route.id)
        is Route.BookQuiz -> LitQuizScreen(vm, route.id)
        is Route.BookPlot -> PlotScreen(vm, route.id)

        // Courses addressed by code and year
        is Route.CourseYears -> CourseYearsScreen(vm, route.code)
        is Route.CourseMap -> {
            // courseYear gives the year entry or null; the null-safe reads below let the list
            // still render from courseLessons when it is null.
            val y = vm.content.courseYear(route.code, route.year)
            // takeIf drops an empty string, so both an empty prefix and a missing year entry fall
            // back to Content.coursePrefix(code, year); any other string is used as it is. The
            // prefix keys progress.courseDone for every row.
            val prefix = y?.str("prefix")?.takeIf { it.isNotEmpty() } ?: Content.coursePrefix(route.code, route.year)
            // When y is null, the title and subtitle keys reach vm.tr as null.
            LessonListScreen(vm, vm.tr(y?.str("titleKey")), vm.tr(y?.str("subKey")),
                vm.content.courseLessons(route.code, route.year).map { e ->
                    val id = e.int("id")
                    // Rows target CourseLesson with the same code, year and id, so the lesson
                    // route can look its lesson up again.
                    LessonRow(vm.tr(e.str("titleKey")), vm.progress.courseDone(prefix, id), Route.CourseLesson(route.code, route.year, id))
                })
        }
        is Route.CourseLesson -> {
            // A missing course lesson ends the branch. Finishing the slides replaces the route
            // with CourseEx for the same code, year and id.
            val lesson = vm.content.courseLesson(route.code, route.year, route.id) ?: return
            SlidesScreen(vm, vm.tr(lesson.str("titleKey")), vm.tr(lesson.str("subKey")),
                lesson.arr("slides"), remember(vm, route) { { vm.replace(Route.CourseEx(route.code, route.year, route.id)) } })
        }
        is Route.CourseEx -> {
            // The prefix here comes from Content.coursePrefix(code, year), and markCourse records
            // completion under it.
            val prefix = Content.coursePrefix(route.code, route.year)
            // The lesson lookup reaches ChoiceLessonScreen as it comes, null included, and the
            // callback is remembered on vm, prefix and route.
            ChoiceLessonScreen(vm, vm.content.courseLesson(route.code, route.year, route.id), remember(vm, prefix, route) { { vm.markCourse(prefix, route.id) } })
        }
    }
}
