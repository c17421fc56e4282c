/*
 * Wraps the lesson screen's run step as a () -> Unit object, so it can be passed wherever a
 * no-argument callback is expected.
 */
package org.mibetec.mibetec.ui

import androidx.compose.runtime.MutableState
import org.mibetec.mibetec.AppViewModel

/** Reference to the lesson screen's run action with its captured state. */
internal class CodeLessonRunActionA(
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
        // The running and needsInput flags are fixed at construction, while the MutableState
        // holders are shared and read at call time.
        codeLessonScreenRun(running, vm, needsInput, status, output, code, stdin, onSuccess)
    }
}
