/*
 * Holds the screen's run inputs and forwards them unchanged to codeLessonScreenRun when invoked as
 * a plain no-argument function.
 */
package org.mibetec.mibetec.ui

import androidx.compose.runtime.MutableState
import org.mibetec.mibetec.AppViewModel

/** Reference to the lesson screen's run action with its captured state. */
internal class CodeLessonRunActionB(
    private val running: Boolean,
    private val vm: AppViewModel,
    private val needsInput: Boolean,
    private val status: MutableState<String>,
    private val output: MutableState<String>,
    private val code: MutableState<String>,
    private val stdin: MutableState<String>,
    private val onSuccess: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // running and needsInput are copied when this object is built, so a changed flag needs a
        // new instance; the state holders stay live.
        codeLessonScreenRun(running, vm, needsInput, status, output, code, stdin, onSuccess)
    }
}
