/*
 * Implements the desktop side of the app's platform services with AWT, Swing, sockets and plain
 * files. Slow work such as C# runs, PDF writing and the OAuth loopback server runs on daemon
 * threads, and every callback is posted back to the Swing event thread. OAuth state is one shared
 * server socket in a volatile field, which startOAuth replaces and cancelOAuth closes. Browser
 * opening goes through one helper that is shared by openExternalUrl and the OAuth flow.
 */
package org.mibetec.mibetec.desktop

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

import java.awt.FileDialog
import java.awt.Frame
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI

import javax.swing.SwingUtilities

import kotlin.text.Charsets

import org.mibetec.mibetec.data.PdfExportResult
import org.mibetec.mibetec.data.StudySheet
import org.mibetec.mibetec.platform.AppUpdater
import org.mibetec.mibetec.platform.AudioTrackPlayer
import org.mibetec.mibetec.platform.CSharpRun
import org.mibetec.mibetec.platform.Platform
import org.mibetec.mibetec.platform.Prefs
import org.mibetec.mibetec.platform.Speaker

/**
 * Desktop (JVM) implementation of [Platform], built on `java.awt` and `java.io`.
 *
 * @param commit the build commit, or `"dev"` for a local run. It is handed to
 *   [DesktopUpdater], and `"dev"` also turns on [isDebug].
 */
class DesktopPlatform(
    override val commit: String,
    override val prefs: Prefs,
    install: Install,
) : Platform {

    override val versionName: String = "1.6"

    /**
     * True when commit is exactly "dev" or when the environment variable is exactly "1"; any other
     * value, or no variable, leaves it false.
     */
    override val isDebug: Boolean = commit == "dev" || System.getenv("GRADUATELY_DEBUG") == "1"

    override val welcomeKey: String = "welcome_body_desktop"

    override val updater: AppUpdater = DesktopUpdater(commit, versionName, install)

    /**
     * Two faces are loaded from bundled resource paths: an upright bold face pinned to variable
     * weight 700 and an italic face mapped to FontWeight.Black at weight 900.
     */
    override val displayFont: FontFamily = FontFamily(
        Font(
            "fonts/PlayfairDisplay.ttf",
            FontWeight.Bold,
            variationSettings = FontVariation.Settings(FontVariation.weight(700)),
        ),
        Font(
            "fonts/PlayfairDisplay-Italic.ttf",
            FontWeight.Black,
            FontStyle.Italic,
            FontVariation.Settings(FontVariation.weight(900)),
        ),
    )

    override fun speaker(): Speaker = DesktopSpeaker.create()

    override fun audioTrackPlayer(): AudioTrackPlayer = DesktopAudioPlayer()

    /**
     * The OS is chosen by substring of os.name. On Windows with LOCALAPPDATA unset or blank, the
     * when yields null and the temp-dir fallback applies. On macOS the branch is never null.
     * Elsewhere an empty XDG_CACHE_HOME falls back to .cache in the home directory. The result of
     * mkdirs is ignored, so the returned directory may not exist.
     */
    override fun videoAudioCacheDir(): File {
        val os = (System.getProperty("os.name") ?: "").lowercase()
        val base: File = when {
            "win" in os -> System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
                ?.let { File(it, "Graduately/cache") }
            "mac" in os -> File(System.getProperty("user.home"), "Library/Caches/GraduatelyVideoAudio")
            else -> System.getenv("XDG_CACHE_HOME")?.takeIf { it.isNotBlank() }
                ?.let { File(it, "graduately") }
                ?: File(System.getProperty("user.home"), ".cache/graduately")
        } ?: File(System.getProperty("java.io.tmpdir"), "graduately-cache")
        return File(base, "video_audio").apply { mkdirs() }
    }

    override fun runCSharp(source: String, stdin: String, cb: (CSharpRun) -> Unit) {
        // A daemon thread keeps a long C# run from holding the JVM open at exit. The result is
        // handed to cb on the event thread.
        Thread {
            val run = CSharpLab.run(source, stdin)
            SwingUtilities.invokeLater { cb(run) }
        }.apply { isDaemon = true }.start()
    }

    override fun exportPdf(sheet: StudySheet, cb: (PdfExportResult) -> Unit) {
        // FileDialog is modal, so setVisible blocks this event-thread task until the user closes
        // the dialog.
        SwingUtilities.invokeLater {
            val dialog = FileDialog(null as Frame?, sheet.title, FileDialog.SAVE).apply {
                file = sheet.fileSlug + ".pdf"
            }
            dialog.isVisible = true
            val dir = dialog.directory
            val name = dialog.file
            // When the dialog is cancelled, cb is never called.
            if (dir == null || name == null) return@invokeLater   // user cancelled
            // The suffix test ignores case: "notes" becomes "notes.pdf" and "Notes.PDF" is kept as
            // it is.
            val pickedName = if (name.endsWith(".pdf", ignoreCase = true)) name else "$name.pdf"
            val target = File(dir, pickedName)
            Thread {
                val result = try {
                    DesktopPdf.write(sheet, target)
                    // A failure to open the file is swallowed by runCatching, so the export is
                    // still reported as successful. Only an exception from DesktopPdf.write gives
                    // false.
                    if (java.awt.Desktop.isDesktopSupported()) {
                        runCatching { java.awt.Desktop.getDesktop().open(target) }
                    }
                    PdfExportResult(true, target.name)
                } catch (_: Exception) {
                    PdfExportResult(false)
                }
                SwingUtilities.invokeLater { cb(result) }
            }.apply { isDaemon = true }.start()
        }
    }

    /**
     * Volatile because it is written by the OAuth worker thread and read or closed from whatever
     * thread calls cancelOAuth.
     */
    @Volatile private var activeAuthServer: ServerSocket? = null

    override fun cancelOAuth() {
        // Closing makes a blocked accept() throw, which ends the worker without calling
        // onCallbackUrl.
        runCatching { activeAuthServer?.close() }
        activeAuthServer = null
    }

    override fun openExternalUrl(url: String): Boolean = openSystemBrowser(url)

    override fun startOAuth(
        doneTitle: String,
        doneBody: String,
        buildAuthorizeUrl: (String) -> String,
        onCallbackUrl: (String?) -> Unit,
    ) {
        // Any earlier flow is closed first, so only one loopback server is listening at a time.
        cancelOAuth()
        Thread {
            val loopback = InetAddress.getByName("127.0.0.1")
            // Prefer a fixed loopback port (43821..43825) so the redirect URI
            // stays the same; fall back to any free port.
            val server = (43821..43825).firstNotNullOfOrNull {
                runCatching { ServerSocket(it, 4, loopback) }.getOrNull()
            } ?: runCatching { ServerSocket(0, 4, loopback) }.getOrNull()
            if (server == null) {
                SwingUtilities.invokeLater { onCallbackUrl(null) }
                return@Thread
            }
            // Each accept() waits up to five minutes. A timeout throws, so the flow ends silently.
            server.soTimeout = 5 * 60 * 1000
            activeAuthServer = server
            val port = server.localPort
            val authUrl = buildAuthorizeUrl("http://127.0.0.1:$port/auth/callback")
            if (!openSystemBrowser(authUrl)) {
                cancelOAuth()
                SwingUtilities.invokeLater { onCallbackUrl(null) }
                return@Thread
            }
            // Accept a few connections: favicon requests and the page that
            // forwards the URL fragment each arrive as their own request.
            var found: String? = null
            try {
                // There are at most six connections. Once found is set or the socket is closed,
                // the remaining iterations do nothing.
                repeat(6) {
                    if (found != null || server.isClosed) return@repeat
                    val sock = server.accept()
                    sock.soTimeout = 10_000
                    sock.use { s ->
                        // A connection that sends no request in time is dropped, and the loop
                        // goes on waiting for the callback.
                        val line = runCatching {
                            BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8)).readLine()
                        }.getOrElse { return@use }.orEmpty()
                        // From the request line "GET /auth/callback?code=abc HTTP/1.1", the second
                        // space-separated token gives "/auth/callback?code=abc". A missing or
                        // empty line gives "".
                        val target = line.split(' ').getOrElse(1) { "" }
                        // Answer favicon requests with 204 and keep waiting for
                        // the real callback.
                        if (target.startsWith("/favicon")) {
                            s.outputStream.write(
                                "HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".toByteArray(),
                            )
                            s.outputStream.flush()
                            return@use
                        }
                        // A callback carrying code/token/error finishes the flow.
                        // A bare callback gets an inline script that moves the URL
                        // fragment (#access_token=…) into the query string via
                        // location.replace(), so it reaches this server.
                        val hasParams = "code=" in target || "access_token=" in target ||
                            "error=" in target
                        val refresh = if (hasParams) "" else
                            "<script>if(location.hash&&location.hash.length>1)" +
                                "{location.replace('/auth/callback?'+location.hash.slice(1));}" +
                                "</script>"
                        // Escapes &, < and > so the caller's title and body are shown as text
                        // inside the HTML page.
                        fun esc(v: String) =
                            v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                        val body = """<!DOCTYPE html><html lang="cs"><head><meta charset="utf-8"><title>${esc(doneTitle)}</title>$refresh
<style>body{font-family:system-ui,-apple-system,sans-serif;background:#181411;color:#f5efe8;display:flex;align-items:center;justify-content:center;min-height:100vh;margin:0;padding:24px;box-sizing:border-box}
.card{max-width:420px;background:#241e19;border:1px solid rgba(255,255,255,.1);border-radius:22px;padding:28px;text-align:center}
h1{font-size:22px;margin:0 0 10px;color:#ff8a3d}p{font-size:15px;line-height:1.5;margin:0;color:#d6cdc3}</style></head>
<body><div class="card"><h1>${esc(doneTitle)}</h1><p>${esc(doneBody)}</p></div></body></html>"""
                        // Content-Length is the UTF-8 byte count, not the string length, so
                        // non-ASCII characters in the title or body are counted correctly.
                        val bytes = body.toByteArray()
                        s.getOutputStream().apply {
                            write(
                                ("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n" +
                                    "Content-Length: ${bytes.size}\r\nCache-Control: no-store\r\n" +
                                    "Connection: close\r\n\r\n").toByteArray(),
                            )
                            write(bytes)
                            flush()
                        }
                        if (hasParams) found = "http://127.0.0.1:$port$target"
                    }
                }
            } catch (_: Exception) {
                // accept() timeout/error -> treat as cancelled
            } finally {
                runCatching { server.close() }
                // The identity check keeps a newer flow's server registered if cancelOAuth and a
                // restart happened in the meantime.
                if (activeAuthServer === server) activeAuthServer = null
            }
            // With no match after six requests, after a timeout or after cancellation,
            // onCallbackUrl is not called. The null path is used only for setup failures.
            found?.let { url -> SwingUtilities.invokeLater { onCallbackUrl(url) } }
        }.apply { isDaemon = true }.start()
    }

    private fun openSystemBrowser(url: String): Boolean {
        if (java.awt.Desktop.isDesktopSupported()) {
            val d = java.awt.Desktop.getDesktop()
            if (d.isSupported(java.awt.Desktop.Action.BROWSE)) {
                // An invalid URI or a failed browse falls through to the OS command below.
                val opened = runCatching { d.browse(URI(url)); true }.getOrDefault(false)
                if (opened) return true
            }
        }
        val os = (System.getProperty("os.name") ?: "").lowercase()
        val cmd = when {
            "win" in os -> listOf("rundll32", "url.dll,FileProtocolHandler", url)
            "mac" in os -> listOf("open", url)
            else -> listOf("xdg-open", url)
        }
        // True only means the process started. It does not mean a browser actually opened the URL.
        return runCatching { ProcessBuilder(cmd).start(); true }.getOrDefault(false)
    }
}
