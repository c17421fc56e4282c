package org.mibetec.mibetec.platform

import java.util.Locale

/**
 * Text-to-speech. Callbacks arrive on the Swing thread.
 */
interface Speaker {
    /** False when the machine has no speech program; speak() then only calls onDone. */
    val available: Boolean

    /** Speaks text; onProgress gets the char index reached (approximate), onDone when finished or stopped. */
    fun speak(
        text: String,
        locale: Locale = Locale("cs", "CZ"),
        rate: Float = 1f,
        onProgress: (Int) -> Unit = {},
        onDone: () -> Unit = {},
    )

    fun stop()

    /** Stops and refuses any later speech. */
    fun close()
}
