/*
 * The exercise engine and the family exercise screens. Every screen turns its content into a list
 * of questions (options with a correct index, or a typed answer when there are no options) and
 * hands it to ExerciseScreen, which asks them one by one, records a wrong answer as a mistake,
 * clears a right one, shows a result and on finishing calls onDone and goes back.
 */
package org.mibetec.mibetec.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.abs
import org.mibetec.mibetec.AppViewModel
import org.mibetec.mibetec.Route
import org.mibetec.mibetec.data.GradAiContext
import org.mibetec.mibetec.data.J
import org.mibetec.mibetec.platform.Speaker

/** One question; with no options the answer is typed and checked against [answer]. */
internal data class Question(val topic: String, val prompt: String, val options: List<String>, val correct: Int,
                      val expl: String, val answer: String = "", val hint: String = "", val spoken: Boolean = false,
                      val subject: String? = null) {
    /**
     * getOrElse keeps a bad correct index from throwing: with correct = -1 or past the last
     * option, the right text is "".
     */
    val rightText: String get() = if (options.isEmpty()) answer else options.getOrElse(correct) { "" }
    /**
     * For a choice, given is the option index as text, so "2" is right when correct is 2. A
     * non-number never is. Typed answers go through sameAnswer.
     */
    fun isRight(given: String): Boolean = if (options.isEmpty()) sameAnswer(given, answer) else given.toIntOrNull() == correct
}

// Numbers compare by value ("0,5" equals "0.5"), anything else as text ignoring case.
private fun sameAnswer(given: String, answer: String): Boolean {
    // Trimming and turning a decimal comma into a dot let "  0,5 " and "0.5" reach the same
    // number.
    val a = given.trim().replace(',', '.'); val b = answer.trim().replace(',', '.')
    val x = a.toDoubleOrNull(); val y = b.toDoubleOrNull()
    // The tolerance is relative above 1 and absolute below it. For answer 1000 it is 0.001; for
    // 0.5 it is 1e-6. If either side is not a number, both are compared as text ignoring case.
    return if (x != null && y != null) abs(x - y) <= 1e-6 * maxOf(1.0, abs(y)) else a.equals(b, ignoreCase = true)
}

/**
 * Each fallback applies when the step before yields empty: the translated titleKey, then the raw
 * title, then the name.
 */
internal fun lessonTitle(vm: AppViewModel, lesson: J): String =
    vm.tr(lesson.str("titleKey")).ifEmpty { lesson.str("title") }.ifEmpty { lesson.str("name") }

/**
 * A null lesson or a missing array gives no questions. answer stays empty, so each item is a
 * choice question.
 */
internal fun quizOf(lesson: J?, topic: String, key: String = "quiz", spoken: Boolean = false): List<Question> =
    lesson?.arr(key).orEmpty().map { Question(topic, it.str("prompt"), it.strs("options"), it.int("correct"), it.str("expl"), spoken = spoken) }

// Exercise keys that belong to another subject's page.
private val subjectPageOf = mapOf("lit" to "czech", "books" to "czech", "chem" to "sci", "bio" to "sci")

/** The subject's title from content.subjects for an exercise key (its page) or a subject icon, else the key. */
internal fun subjectLabel(vm: AppViewModel, subjectKey: String): String {
    // Exercise keys such as "lit" or "chem" are first mapped to the page that hosts them. A
    // subject matches on that page or on its icon. Its translated key is the label, and with no
    // match the key itself is.
    val page = subjectPageOf[subjectKey] ?: subjectKey
    return vm.content.subjects.firstOrNull { it.str("page") == page || it.str("icon") == subjectKey }
        ?.let { vm.tr(it.str("key")) } ?: subjectKey
}

// Subject key of the routes that call ChoiceLessonScreen without one.
private fun subjectKeyOf(r: Route): String = when (r) {
    is Route.Net2Ex, is Route.Net3Ex, is Route.Net4Ex -> "net"
    is Route.CourseEx -> r.code
    else -> "hw"
}

/**
 * The default subject key is worked out from the route once, on first composition, and remembered.
 */
@Composable
fun ChoiceLessonScreen(vm: AppViewModel, lesson: J?, onDone: () -> Unit,
                       subjectKey: String = remember { subjectKeyOf(vm.route) }) {
    // With no lesson nothing is drawn and onDone can never run.
    if (lesson == null) return
    val title = lessonTitle(vm, lesson)
    // quizOf builds a new list on every recomposition. Because the list holds data classes, an
    // equal list keeps the remembered progress in ExerciseScreen.
    ExerciseScreen(vm, title, subjectKey, quizOf(lesson, title), onDone)
}

@Composable
internal fun ExerciseScreen(vm: AppViewModel, title: String, subjectKey: String, qs: List<Question>, onDone: () -> Unit,
                            speaker: Speaker? = null, locale: Locale = Locale.ENGLISH) {
    // remember compares its key with equals, so an equal list rebuilt by the caller keeps idx and
    // score. A different list starts over at the first question with score 0.
    var idx by remember(qs) { mutableStateOf(0) }
    var score by remember(qs) { mutableStateOf(0) }
    // The label is shared by the header and the tutor context, so the tutor opens with the same
    // subject the user sees.
    val label = subjectLabel(vm, subjectKey)
    DetailScaffold(vm, title, label, trailing = {
        PillButton(vm.tr("ex_tutor"), icon = PhIcons.ChatCircle) { vm.openGradAi(GradAiContext(title, label)) }
        Spacer(Modifier.width(8.dp))
    }) { pad ->
        ExerciseColumn(pad) {
            // idx reaching qs.size switches to the result. An empty list goes straight there.
            if (idx < qs.size) {
                val q = qs[idx]
                // Progress shows idx + 1, so the first of 10 questions reads as 1 of 10.
                Text(vm.fmt("ex_progress", idx + 1, qs.size), color = LocalPalette.current.ink2,
                    style = MaterialTheme.typography.labelLarge)
                // key(idx) gives each step its own state. Without it, two equal questions in a row
                // would share one QuestionCard state, and the second would open already answered.
                key(idx) {
                    // ExamScreen sets q.subject per question, so a mixed exam files each mistake
                    // under the lesson it came from. Other lists fall back to the screen's key.
                    val sk = q.subject ?: subjectKey
                    // A right answer clears any stored mistake with the same prompt. A wrong one
                    // stores the options, the correct index and the user's answer text.
                    QuestionCard(vm, q, speaker, locale, onAnswer = { right, given ->
                        if (right) { score++; vm.resolveMistakeByPrompt(sk, q.prompt) }
                        else vm.recordMistake(sk, q.topic, q.prompt, q.options, q.correct, given, q.expl)
                    }) {
                        // Next is the after slot, so it appears only once the question is
                        // answered. Moving on is the only way to skip.
                        Button({ idx++ }, shape = RoundedCornerShape(11.dp), colors = solidButtonColors()) { Text(vm.tr("ex_next")) }
                    }
                }
            } else {
                // The percent uses integer division: 7 of 10 gives 70, and 2 of 3 gives 66. An
                // empty list reports 100 to avoid dividing by zero.
                ResultCard(vm, vm.fmt("ex_result", score, qs.size, if (qs.isEmpty()) 100 else score * 100 / qs.size), onDone)
            }
        }
    }
}

@Composable
internal fun ExerciseColumn(pad: PaddingValues, content: @Composable () -> Unit) {
    // The outer padding keeps content clear of the scaffold's bars. The inner 16 dp is the margin
    // inside the scroll area.
    Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)) { content() }
}

/** The end of an exercise: the result line and a finish button that runs onDone once, then goes back. */
@Composable
internal fun ResultCard(vm: AppViewModel, text: String, onDone: () -> Unit) {
    // finished lets a double tap run onDone and back only once. It lives only as long as this card
    // stays composed.
    var finished by remember { mutableStateOf(false) }
    AppCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(PhIcons.Trophy, null, tint = LocalAccent.current.text)
                Spacer(Modifier.width(8.dp))
                Text(text, color = LocalPalette.current.ink, style = MaterialTheme.typography.titleMedium)
            }
            // onDone runs before back, so marking progress happens while this screen is still
            // current.
            Button({ if (!finished) { finished = true; onDone(); vm.back() } },
                shape = RoundedCornerShape(11.dp), colors = solidButtonColors()) { Text(vm.tr("ex_finish")) }
        }
    }
}

/** One question with its options (or a typed answer), then feedback and [after] once answered; onAnswer gets the user's answer text. */
@Composable
internal fun QuestionCard(vm: AppViewModel, q: Question, speaker: Speaker? = null, locale: Locale = Locale.ENGLISH,
                          onAnswer: (Boolean, String) -> Unit, after: @Composable () -> Unit) {
    val p = LocalPalette.current
    // All three states are keyed on the question, so a different question starts unanswered, with
    // empty input and the hint hidden.
    var given by remember(q) { mutableStateOf<String?>(null) }
    var typed by remember(q) { mutableStateOf("") }
    var hint by remember(q) { mutableStateOf(false) }
    fun answer(a: String) {
        // Only the first answer counts, and later taps do nothing. The text reported is the chosen
        // option's label for a choice, or the trimmed typed answer. isRight itself trims on its
        // own.
        if (given == null) { given = a; onAnswer(q.isRight(a), if (q.options.isEmpty()) a.trim() else q.options[a.toInt()]) }
    }
    AppCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The play button is offered only for spoken questions when a speaker was passed.
            // Otherwise the prompt is plain text.
            if (q.spoken && speaker != null) {
                // Each press speaks the prompt again in the screen's locale.
                PillButton(vm.tr("ex_play"), icon = PhIcons.SpeakerHigh) { speaker.speak(q.prompt, locale) }
                // The spoken text shows once answered, or at once when nothing can speak.
                if (given != null || !speaker.available) Text(q.prompt, color = p.ink2)
            } else {
                Text(q.prompt, color = p.ink, style = MaterialTheme.typography.titleMedium)
            }
            // No options means a typed answer; the field locks once answered.
            if (q.options.isEmpty()) {
                OutlinedTextField(typed, { typed = it }, Modifier.fillMaxWidth(), singleLine = true,
                    enabled = given == null, label = { Text(vm.tr("ex_answer")) })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Check needs non-blank input, so an empty answer is never recorded as a
                    // mistake.
                    Button({ answer(typed) }, enabled = given == null && typed.isNotBlank(),
                        shape = RoundedCornerShape(11.dp), colors = solidButtonColors()) { Text(vm.tr("ex_check")) }
                    // The hint button shows only if a hint exists and the question is still open.
                    if (q.hint.isNotEmpty() && given == null) TextButton({ hint = true },
                        colors = ButtonDefaults.textButtonColors(contentColor = LocalAccent.current.text)) { Text(vm.tr("ex_hint")) }
                }
                // The hint also shows after answering, whether or not it was asked for.
                if ((hint || given != null) && q.hint.isNotEmpty()) Text(q.hint, color = p.ink2)
            } else {
                q.options.forEachIndexed { i, o ->
                    val edge = when {
                        given == null -> p.line
                        i == q.correct -> p.success
                        given == i.toString() -> p.error
                        else -> p.line
                    }
                    // Option buttons stay clickable after answering, but answer() ignores them.
                    OutlinedButton({ answer(i.toString()) }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(11.dp),
                        colors = ButtonDefaults.outlinedButtonColors(containerColor = p.surface, contentColor = p.ink),
                        border = BorderStroke(if (edge == p.line) 1.dp else 2.dp, edge)) { Text(o) }
                }
            }
            // Feedback is recomputed from given, so it survives recomposition without storing the
            // result.
            given?.let { g ->
                val right = q.isRight(g)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(if (right) PhIcons.CheckCircle else PhIcons.XCircle, null, tint = if (right) p.success else p.error)
                    Spacer(Modifier.width(8.dp))
                    Text(vm.tr(if (right) "ex_right" else "ex_wrong"), color = if (right) p.success else p.error,
                        style = MaterialTheme.typography.titleSmall)
                }
                // The correct answer is spelled out only after a wrong one.
                if (!right) Text(vm.fmt("ex_correct_is", q.rightText), color = p.ink)
                if (q.expl.isNotEmpty()) Text(q.expl, color = p.ink2)
                // The caller's after slot comes last, under the feedback.
                after()
            }
        }
    }
}

// --- Family screens: look up the lesson, name the subject, mark on finishing ---

@Composable
fun NetQuizScreen(vm: AppViewModel, id: Int) = ChoiceLessonScreen(vm, vm.content.netLesson(id), { vm.markNet(id) }, "net")

/**
 * Each quiz screen looks up its lesson by id and marks that same id on finishing.
 */
@Composable
fun HwQuizScreen(vm: AppViewModel, id: Int) = ChoiceLessonScreen(vm, vm.content.hwLesson(id), { vm.markHw(id) }, "hw")

@Composable
fun OnQuizScreen(vm: AppViewModel, id: Int) = ChoiceLessonScreen(vm, vm.content.onLesson(id), { vm.markOn(id) }, "on")

/**
 * All four "on" years pass the same subject key, so their mistakes and labels share one subject.
 */
@Composable
fun On2QuizScreen(vm: AppViewModel, id: Int) = ChoiceLessonScreen(vm, vm.content.on2Lesson(id), { vm.markOn2(id) }, "on")

@Composable
fun On3QuizScreen(vm: AppViewModel, id: Int) = ChoiceLessonScreen(vm, vm.content.on3Lesson(id), { vm.markOn3(id) }, "on")

@Composable
fun On4QuizScreen(vm: AppViewModel, id: Int) = ChoiceLessonScreen(vm, vm.content.on4Lesson(id), { vm.markOn4(id) }, "on")

// Level 1 to 4 picks the year's lookup and mark.
@Composable
private fun LevelQuiz(vm: AppViewModel, subjectKey: String, level: Int, id: Int,
                      lookups: List<(Int) -> J?>, marks: List<(Int) -> Unit>) {
    // The level is clamped to the four years: 0 or less uses year 1, and 5 or more uses year 4.
    // Lookup and mark use the same index, so a lesson is always marked in the year it was loaded
    // from.
    val i = (level - 1).coerceIn(lookups.indices)
    ChoiceLessonScreen(vm, lookups[i](id), { marks[i](id) }, subjectKey)
}

/**
 * A missing lesson yields null, and ChoiceLessonScreen then draws nothing.
 */
@Composable
fun LitQuizScreen(vm: AppViewModel, level: Int, id: Int) = LevelQuiz(vm, "lit", level, id,
    listOf(vm.content::litLesson, vm.content::lit2Lesson, vm.content::lit3Lesson, vm.content::lit4Lesson),
    listOf(vm::markLit, vm::markLit2, vm::markLit3, vm::markLit4))

/** A book's quiz. */
@Composable
fun LitQuizScreen(vm: AppViewModel, bookId: String) =
    ChoiceLessonScreen(vm, vm.content.book(bookId), { vm.markBookQuiz(bookId) }, "books")

/**
 * Levels map one to one onto the four lists, first to fourth year.
 */
@Composable
fun FyzQuizScreen(vm: AppViewModel, level: Int, id: Int) = LevelQuiz(vm, "fyz", level, id,
    listOf(vm.content::fyzLesson, vm.content::fyz2Lesson, vm.content::fyz3Lesson, vm.content::fyz4Lesson),
    listOf(vm::markFyz, vm::markFyz2, vm::markFyz3, vm::markFyz4))

@Composable
fun TgQuizScreen(vm: AppViewModel, level: Int, id: Int) = LevelQuiz(vm, "tg", level, id,
    listOf(vm.content::tgLesson, vm.content::tg2Lesson, vm.content::tg3Lesson, vm.content::tg4Lesson),
    listOf(vm::markTg, vm::markTg2, vm::markTg3, vm::markTg4))

@Composable
fun PgQuizScreen(vm: AppViewModel, level: Int, id: Int) = LevelQuiz(vm, "pg", level, id,
    listOf(vm.content::pgLesson, vm.content::pg2Lesson, vm.content::pg3Lesson, vm.content::pg4Lesson),
    listOf(vm::markPg, vm::markPg2, vm::markPg3, vm::markPg4))

@Composable
fun SwQuizScreen(vm: AppViewModel, level: Int, id: Int) = LevelQuiz(vm, "sw", level, id,
    listOf(vm.content::swLesson, vm.content::sw2Lesson, vm.content::sw3Lesson, vm.content::sw4Lesson),
    listOf(vm::markSw, vm::markSw2, vm::markSw3, vm::markSw4))

/** subject is "chem" or "bio". */
@Composable
fun SciQuizScreen(vm: AppViewModel, subject: String, id: Int) =
    if (subject == "bio") ChoiceLessonScreen(vm, vm.content.bioLesson(id), { vm.markBio(id) }, "bio")
    else ChoiceLessonScreen(vm, vm.content.chemLesson(id), { vm.markChem(id) }, "chem")

/** The lesson's typed problems, then its quiz; level 0 to 4. */
@Composable
fun MathPracticeScreen(vm: AppViewModel, level: Int, id: Int) {
    val c = vm.content
    // Here levels run from 0 to 4, one per list entry, and the same index picks the mark.
    val i = level.coerceIn(0, 4)
    // A missing lesson returns before anything is drawn.
    val lesson = listOf(c::mat0Lesson, c::matLesson, c::mat2Lesson, c::mat3Lesson, c::mat4Lesson)[i](id) ?: return
    val title = lessonTitle(vm, lesson)
    // Typed problems come first, with no options and correct -1, so rightText is the answer
    // string. The lesson's choice quiz follows them.
    val qs = lesson.arr("problems").map { Question(title, it.str("prompt"), emptyList(), -1, "", it.str("answer"), it.str("hint")) } +
        quizOf(lesson, title)
    // The mark list is built in the same order as the lookup list, so index i marks the lesson
    // that was shown.
    ExerciseScreen(vm, title, "mat", qs, { listOf(vm::markMat0, vm::markMat, vm::markMat2, vm::markMat3, vm::markMat4)[i](id) })
}

/** An English lesson's exercises; marks markEn. */
@Composable
fun EngExScreen(vm: AppViewModel, year: Int, id: Int) =
    EngExScreen(vm, year, id, Locale.ENGLISH, vm.content.enLesson(year, id)) { vm.markEn(year, id) }

/** quiz, readQuiz and listenQuiz (spoken in [locale]); German lessons come here with Locale.GERMANY. */
@Composable
fun EngExScreen(vm: AppViewModel, year: Int, id: Int, locale: Locale, lesson: J?, onDone: () -> Unit) {
    if (lesson == null) return
    // One speaker is created per screen. Closing it on dispose stops speech when the user leaves,
    // and refuses any later speech.
    val speaker = remember { vm.platform.speaker() }
    DisposableEffect(speaker) { onDispose { speaker.close() } }
    val title = lessonTitle(vm, lesson)
    // The order is fixed: quiz, then reading questions, then listening questions, and only the
    // last group is spoken.
    val qs = quizOf(lesson, title) + quizOf(lesson, title, "readQuiz") + quizOf(lesson, title, "listenQuiz", spoken = true)
    // German lessons file mistakes under "de", every other locale under "en".
    ExerciseScreen(vm, title, if (locale.language == "de") "de" else "en", qs, onDone, speaker, locale)
}

/** Czech grammar entry n (its id). */
@Composable
fun MluvExercise(vm: AppViewModel, n: Int) =
    ChoiceLessonScreen(vm, vm.content.mluvnice.firstOrNull { it.int("id") == n }, { vm.markMluv(n) }, "czech")

/** Put the book's plot events in order: tap the next one among the shuffled rest. */
@Composable
fun PlotScreen(vm: AppViewModel, bookId: String) {
    // An unknown book shows nothing.
    val book = vm.content.book(bookId) ?: return
    val p = LocalPalette.current
    val title = book.str("title")
    val events = book.strs("plot")
    // The shuffle is remembered per book, so buttons keep their places while events are placed.
    val order = remember(bookId) { events.indices.shuffled() }
    var placed by remember(bookId) { mutableStateOf(0) }
    var misses by remember(bookId) { mutableStateOf(0) }
    var wrong by remember(bookId) { mutableStateOf(false) }
    DetailScaffold(vm, vm.fmt("ex_plot_title", title), vm.tr("ex_plot_help")) { pad ->
        ExerciseColumn(pad) {
            // Placed events are listed in their true order, numbered from 1.
            for (i in 0 until placed) Text("${i + 1}. ${events[i]}", color = p.success)
            if (placed < events.size) {
                // The prompt names the step, so a mistake made here can be resolved by the same prompt.
                val prompt = if (placed == 0) vm.fmt("ex_plot_first", title) else vm.fmt("ex_plot_after", events[placed - 1])
                Text(prompt, color = p.ink, style = MaterialTheme.typography.titleMedium)
                // Only unplaced events get buttons, in the shuffled order.
                for (i in order) if (i >= placed) OutlinedButton({
                    // The right tap is the event whose index equals placed. It clears a stored
                    // mistake for this step's prompt and hides the wrong notice.
                    if (i == placed) { vm.resolveMistakeByPrompt("books", prompt); placed++; wrong = false }
                    else {
                        misses++; wrong = true
                        // The stored options are all events in shuffled order, placed ones
                        // included. The correct index is where the right event sits in that order.
                        // With order [2,0,1] and placed 0, it is 1.
                        val opts = order.map { events[it] }
                        vm.recordMistake("books", title, prompt, opts, order.indexOf(placed), events[i], "")
                    }
                }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(11.dp),
                    colors = ButtonDefaults.outlinedButtonColors(containerColor = p.surface, contentColor = p.ink),
                    border = BorderStroke(1.dp, p.line)) { Text(events[i]) }
                // The notice stays until the next right tap.
                if (wrong) Text(vm.tr("ex_wrong"), color = p.error)
            } else {
                // The result reports the number of wrong taps. The book's plot is marked when
                // Finish is pressed, not when the last event is placed.
                ResultCard(vm, vm.fmt("ex_plot_done", misses)) { vm.markBookPlot(bookId) }
            }
        }
    }
}
