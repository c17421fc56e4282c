/*
 * Speech through espeak-ng (or espeak) found on PATH. Each utterance is one process fed the text on
 * stdin; a daemon thread waits for it and estimates the char index reached from the elapsed time
 * and the words per minute it was started with. Callbacks run on the Swing thread, where onDone is
 * delivered once per utterance, when the process ends or when stop() ends it; no progress follows.
 */
package org.mibetec.mibetec.desktop

import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import org.mibetec.mibetec.platform.Speaker

class DesktopSpeaker private constructor(private val program: String?) : Speaker {

    private class Utterance(val process: Process, val onDone: () -> Unit) {
        val done = AtomicBoolean(false)
    }

    private val current = AtomicReference<Utterance?>(null)
    @Volatile private var closed = false

    override val available: Boolean get() = program != null && !closed

    override fun speak(text: String, locale: Locale, rate: Float, onProgress: (Int) -> Unit, onDone: () -> Unit) {
        stop()
        if (program == null || closed || text.isBlank()) { onDone(); return }
        val voice = locale.language.takeIf { it == "en" || it == "de" } ?: "cs"
        val wpm = (175 * rate).toInt().coerceIn(80, 450)
        val process = runCatching {
            ProcessBuilder(program, "-v", voice, "-s", wpm.toString(), "--stdin")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
        }.getOrNull() ?: run { onDone(); return }
        val u = Utterance(process, onDone)
        current.set(u)
        // Average chars per word of this text, so the estimate follows its own word lengths.
        val words = text.split(Regex("\\s+")).count { it.isNotEmpty() }.coerceAtLeast(1)
        val charsPerMs = wpm * (text.length.toDouble() / words) / 60_000.0
        thread(isDaemon = true, name = "speaker") {
            runCatching { process.outputStream.use { it.write(text.toByteArray()) } }
            val start = System.nanoTime()
            var last = -1
            while (!process.waitFor(100, TimeUnit.MILLISECONDS)) {
                val i = ((System.nanoTime() - start) / 1e6 * charsPerMs).toInt().coerceAtMost(text.length)
                if (i != last) { last = i; onSwing { if (!u.done.get()) onProgress(i) } }
            }
            if (process.exitValue() == 0) onSwing { if (!u.done.get()) onProgress(text.length) }
            current.compareAndSet(u, null)
            finish(u)
        }
    }

    override fun stop() {
        val u = current.getAndSet(null) ?: return
        u.process.destroyForcibly()
        finish(u)
    }

    override fun close() {
        closed = true
        stop()
    }

    private fun finish(u: Utterance) = onSwing { if (u.done.compareAndSet(false, true)) u.onDone() }

    private fun onSwing(block: () -> Unit) {
        if (SwingUtilities.isEventDispatchThread()) block() else SwingUtilities.invokeLater(block)
    }

    companion object {
        fun create(): Speaker = DesktopSpeaker(onPath("espeak-ng") ?: onPath("espeak"))
    }
}
