/*
 * Wraps the reset step as a () -> Unit object that passes the starter text and three shared state
 * holders to codeLessonScreenReset.
 */
package org.mibetec.mibetec.ui

import androidx.compose.runtime.MutableState

/** Resets the exercise to the starter code. */
internal class CodeLessonResetActionA(
    private val starter: String,
    private val code: MutableState<String>,
    private val output: MutableState<String>,
    private val status: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        codeLessonScreenReset(starter, code, output, status)
    }
}
