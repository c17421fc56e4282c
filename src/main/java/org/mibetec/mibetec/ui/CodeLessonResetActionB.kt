/*
 * Holds the starter text and the shared code, output and status holders, handing them to
 * codeLessonScreenReset when invoked.
 */
package org.mibetec.mibetec.ui

import androidx.compose.runtime.MutableState

/** Resets the exercise to the starter code. */
internal class CodeLessonResetActionB(
    private val starter: String,
    private val code: MutableState<String>,
    private val output: MutableState<String>,
    private val status: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        codeLessonScreenReset(starter, code, output, status)
    }
}
