/*
 * Compiles C# with mcs into a fresh temp folder and runs the program with mono, feeding stdin.
 * Each step has a time limit; a process past it is killed and its output so far is kept. Output
 * (stdout and stderr together) is capped, and the temp folder is removed afterwards.
 */
package org.mibetec.mibetec.desktop

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.mibetec.mibetec.platform.CSharpRun

object CSharpLab {
    private const val COMPILE_SEC = 10L
    private const val RUN_SEC = 5L
    private const val CAP = 64 * 1024

    private class Done(val exit: Int, val timedOut: Boolean, val output: String)

    fun run(source: String, stdin: String): CSharpRun {
        val mcs = onPath("mcs")
        val mono = onPath("mono")
        if (mcs == null || mono == null) return CSharpRun("unavailable", "")
        val dir = Files.createTempDirectory("cslab").toFile()
        try {
            File(dir, "Program.cs").writeText(source)
            val compiled = exec(listOf(mcs, "-out:Program.exe", "Program.cs"), dir, "", COMPILE_SEC)
            if (compiled.timedOut) return CSharpRun("timeout", compiled.output)
            if (compiled.exit != 0 || !File(dir, "Program.exe").isFile) return CSharpRun("fail", compiled.output)
            val ran = exec(listOf(mono, "Program.exe"), dir, stdin, RUN_SEC)
            return when {
                ran.timedOut -> CSharpRun("timeout", ran.output)
                ran.exit != 0 -> CSharpRun("fail", ran.output)
                else -> CSharpRun("ok", ran.output)
            }
        } catch (e: IOException) {
            // mcs or mono found but could not be started.
            return CSharpRun("unavailable", e.message.orEmpty())
        } finally {
            dir.deleteRecursively()
        }
    }

    private fun exec(cmd: List<String>, dir: File, stdin: String, limitSec: Long): Done {
        val pb = ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
        // Mono picks the console encoding from the locale; UTF-8 keeps Czech letters intact.
        pb.environment()["LANG"] = "C.UTF-8"
        val p = pb.start()
        val out = ByteArrayOutputStream()
        val reader = thread(isDaemon = true) {
            val buf = ByteArray(8192)
            runCatching {
                p.inputStream.use { input ->
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        synchronized(out) { if (out.size() < CAP) out.write(buf, 0, minOf(n, CAP - out.size())) }
                    }
                }
            }
        }
        thread(isDaemon = true) { runCatching { p.outputStream.use { it.write(stdin.toByteArray()) } } }
        val finished = p.waitFor(limitSec, TimeUnit.SECONDS)
        if (!finished) {
            // Children first: once the parent is gone they can no longer be found.
            p.descendants().forEach { it.destroyForcibly() }
            p.destroyForcibly().waitFor(2, TimeUnit.SECONDS)
        }
        reader.join(2000)
        val text = synchronized(out) { out.toString(Charsets.UTF_8) }
        return Done(if (finished) p.exitValue() else -1, !finished, text.trimEnd())
    }
}

/** Full path of an executable found on PATH, or null. */
internal fun onPath(name: String): String? =
    System.getenv("PATH").orEmpty().split(File.pathSeparator)
        .map { File(it, name) }
        .firstOrNull { it.isFile && it.canExecute() }?.path
