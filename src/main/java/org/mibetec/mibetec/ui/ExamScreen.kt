/*
 * A mock exam: up to ten questions drawn at random from the quizzes of one subject's lessons, asked
 * by the exercise engine, with the score in percent at the end.
 */
package org.mibetec.mibetec.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.mibetec.mibetec.AppViewModel
import org.mibetec.mibetec.Route
import org.mibetec.mibetec.routeFromPage

// The exercise subject key of a lesson page: its family ("net2lesson1" -> "net"), or a course's code.
private fun pageSubject(page: String): String =
    (routeFromPage(page) as? Route.CourseLesson)?.code ?: page.substringBeforeLast("lesson").takeWhile { it.isLetter() }

/** subjectKey is an exercise subject key ("net") or a subject's icon ("wifi"). */
@Composable
fun ExamScreen(vm: AppViewModel, subjectKey: String) {
    val qs = remember(subjectKey) {
        vm.content.allLessons()
            .filter { (page, _) -> pageSubject(page) == subjectKey || routeFromPage(page)?.subject?.key == subjectKey }
            .flatMap { (page, l) -> quizOf(l, lessonTitle(vm, l)).map { it.copy(subject = pageSubject(page)) } }
            .shuffled().take(10)
    }
    ExerciseScreen(vm, vm.tr("ex_exam"), subjectKey, qs, { vm.recordStreakActivity() })
}
