/*
 * Checkpoint data; whether it is multiple-choice depends on both options and correctIndex being
 * valid.
 */
package org.mibetec.mibetec.data

/**
 * A mid-video pause point. Optionally a multiple-choice question ([options] + [correctIndex]);
 * plain free-response checkpoints use [prompt] + [revealAnswer].
 */
data class VideoCheckpoint(
    val id: String,
    val prompt: String,
    /** At least two entries for a multiple-choice checkpoint; empty for a free-response one. */
    val options: List<String> = emptyList(),
    /** Index into [options] of the correct answer; -1 when there are no options. */
    val correctIndex: Int = -1,
    val revealAnswer: String,
    val explanation: String,
) {
    /**
     * Both conditions must hold: three options with correctIndex 3, or one option with index 0, do
     * not count as multiple-choice.
     */
    val isMultipleChoice: Boolean
        get() = options.size >= 2 && correctIndex in options.indices
}
