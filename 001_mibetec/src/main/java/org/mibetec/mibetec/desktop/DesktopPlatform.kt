/*
 * Supplies the JVM desktop versions of platform services: running C# source, PDF export, the
 * display font, opening links and browser sign-in through a loopback HTTP listener. Slow work runs
 * on daemon threads, and every callback is posted back to the Swing event thread with invokeLater.
 * startOAuth's worker thread and cancelOAuth share activeAuthServer. Starting a new flow first
 * closes any earlier socket, which makes that flow's blocked accept throw and end its worker.
 * openSystemBrowser serves both sign-in and external links, trying AWT Desktop first and then an
 * OS command.
 */
package org.mibetec.mibetec.desktop

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.net.InetAddress
import java.net.URI

import javax.swing.SwingUtilities

import org.mibetec.mibetec.data.PdfExportResult
import org.mibetec.mibetec.data.StudySheet
import org.mibetec.mibetec.platform.AppUpdater
import org.mibetec.mibetec.platform.CSharpRun
import org.mibetec.mibetec.platform.Platform
import org.mibetec.mibetec.platform.Prefs
import org.mibetec.mibetec.platform.Speaker

/** Desktop (JVM) implementation of [Platform]. */
class DesktopPlatform(
    override val commit: String,
    override val prefs: Prefs,
    install: Install,
) : Platform {
    override val versionName = "1.5"
    /**
     * Debug is on for a "dev" commit, or when the GRADUATELY_DEBUG environment variable is exactly
     * "1". Any other value, or no value, leaves it off.
     */
    override val isDebug = commit == "dev" || System.getenv("GRADUATELY_DEBUG") == "1"
    override val welcomeKey = "welcome_body_desktop"

    override fun speaker(): Speaker = DesktopSpeaker.create()
    /**
     * cb always runs on the event thread after the worker finishes. Because the thread is a
     * daemon, a pending run does not keep the JVM alive at exit.
     */
    override fun runCSharp(source: String, stdin: String, cb: (CSharpRun) -> Unit) {
        // Run off the EDT; the result is delivered back on it.
        Thread {
            val run = CSharpLab.run(source, stdin)
            SwingUtilities.invokeLater { cb(run) }
        }.apply { isDaemon = true }.start()
    }

    override fun exportPdf(sheet: StudySheet, cb: (PdfExportResult) -> Unit) {
        // The dialog is shown on the event thread, and setVisible(true) on this modal dialog
        // returns only after the user saves or cancels.
        SwingUtilities.invokeLater {
            val fd = FileDialog(null as Frame?, sheet.title, FileDialog.SAVE).apply {
                // The suggested name comes from the slug; for example, the slug "bio" suggests
                // "bio.pdf".
                file = sheet.fileSlug + ".pdf"
                isVisible = true
            }
            val dir = fd.directory
            val name = fd.file
            // On cancel, cb is never invoked, so callers get no result for that case.
            if (dir == null || name == null) return@invokeLater     // cancelled
            // The extension check ignores case, so "Notes.PDF" is kept as it is while "notes"
            // becomes "notes.pdf".
            val target = File(dir, if (name.endsWith(".pdf", true)) name else "$name.pdf")
            Thread {
                val result = try {
                    DesktopPdf.write(sheet, target)
                    // Opening the written file is best effort; if it fails, the failure is
                    // swallowed and success is still reported.
                    if (Desktop.isDesktopSupported()) runCatching { Desktop.getDesktop().open(target) }
                    PdfExportResult(true, target.name)
                } catch (_: Exception) {
                    // Any exception while writing gives a failure result with no file name.
                    PdfExportResult(false)
                }
                SwingUtilities.invokeLater { cb(result) }
            }.apply { isDaemon = true }.start()
        }
    }

    override val updater: AppUpdater = DesktopUpdater(commit, versionName, install)

    /**
     * Each face pins the variable weight axis to its declared weight: 700 for upright bold and 900
     * for black italic.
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

    /**
     * Desktop sign-in uses the loopback redirect flow: a ServerSocket listens
     * on 127.0.0.1, the system browser opens the authorize URL with
     * redirect_to = http://127.0.0.1:<port>/auth/callback, and the callback
     * request is handed to `onCallbackUrl`. Tokens returned in the URL
     * fragment are never sent to the server, so the served page moves the
     * fragment into the query via JS and the browser requests it again.
     */
    @Volatile private var activeAuthServer: java.net.ServerSocket? = null

    override fun startOAuth(
        doneTitle: String,
        doneBody: String,
        buildAuthorizeUrl: (String) -> String,
        onCallbackUrl: (String?) -> Unit,
    ) {
        // Closing any earlier listener first means only one flow is listening at a time.
        cancelOAuth()
        Thread {
            val loopback = InetAddress.getByName("127.0.0.1")
            // Tries ports 43821 to 43825 in order, bound to loopback only with a backlog of 4. If
            // all of them are taken, port 0 lets the OS pick a free port.
            val server = (PORT_FROM..PORT_TO).firstNotNullOfOrNull { port ->
                runCatching { java.net.ServerSocket(port, 4, loopback) }.getOrNull()
            } ?: runCatching { java.net.ServerSocket(0, 4, loopback) }.getOrNull()
            if (server == null) { SwingUtilities.invokeLater { onCallbackUrl(null) }; return@Thread }
            // accept waits at most 300,000 ms, which is five minutes. A timeout throws, and the
            // flow then ends without calling onCallbackUrl.
            server.soTimeout = 300_000
            // The socket is published before the browser opens so that cancelOAuth can close it
            // from another thread.
            activeAuthServer = server
            val port = server.localPort
            // The actual bound port is used, so the redirect URL is still correct when the OS
            // picked the port.
            val redirectUri = "http://127.0.0.1:$port/auth/callback"
            if (!openSystemBrowser(buildAuthorizeUrl(redirectUri))) {
                cancelOAuth(); SwingUtilities.invokeLater { onCallbackUrl(null) }; return@Thread
            }
            // Serve until we see results in the query string (tokens or PKCE
            // ?code) — not merely until a favicon/preflight request arrives.
            var landingUrl: String? = null
            try {
                // At most six connections are handled. That covers a favicon request, a first hit
                // carrying only a fragment, and its relayed repeat.
                repeat(6) {
                    // return@repeat only skips the current pass, so once a URL is stored the
                    // remaining passes do nothing.
                    if (landingUrl != null || server.isClosed) return@repeat
                    server.accept().use { client ->
                        client.soTimeout = 10_000
                        // Only the request line is read, such as "GET /auth/callback?code=abc
                        // HTTP/1.1"; headers are ignored.
                        val reqLine = client.getInputStream()
                            .bufferedReader(Charsets.UTF_8).readLine().orEmpty()
                        // The path, with its query, is the second space-separated token. A
                        // malformed line gives an empty path, which falls into the ignore branch.
                        val path = reqLine.split(' ').getOrNull(1).orEmpty()
                        when {
                            path.startsWith("/favicon") -> {
                                // Ignore; the server stays up for the real redirect.
                                client.getOutputStream().write(
                                    "HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n"
                                        .toByteArray(Charsets.UTF_8),
                                )
                                client.getOutputStream().flush()
                            }
                            path.startsWith("/auth/callback") -> {
                                // This is a substring test on the whole path, so these names count
                                // wherever they appear.
                                val hasTokens = path.contains("code=") || path.contains("access_token=") ||
                                    path.contains("error=")
                                // Without results, the page gets the relay script. The reload it
                                // triggers arrives as a second callback request whose query does
                                // carry the results.
                                val html = authCallbackHtml(doneTitle, doneBody, relayFragment = !hasTokens)
                                client.getOutputStream().apply {
                                    val bytes = html.toByteArray(Charsets.UTF_8)
                                    // Content-Length is the count of UTF-8 bytes rather than
                                    // characters, so non-ASCII text is sized correctly.
                                    write(
                                        (
                                            "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n" +
                                                "Content-Length: ${bytes.size}\r\nCache-Control: no-store\r\n" +
                                                "Connection: close\r\n\r\n"
                                            ).toByteArray(Charsets.UTF_8),
                                    )
                                    write(bytes)
                                    flush()
                                }
                                // Fragment-based redirects may hit /auth/callback
                                // twice; keep the first path that has tokens/error.
                                if (hasTokens) {
                                    // The URL is rebuilt with the bound port before it is handed
                                    // to onCallbackUrl.
                                    landingUrl = "http://127.0.0.1:$port$path"
                                }
                            }
                            else -> { /* ignore stray requests */ }
                        }
                    }
                }
            } catch (_: Exception) {
                // accept() timed out or server closed by cancelOAuth
            } finally {
                // The socket is closed however the loop ended: by success, timeout, cancellation
                // or the six-request limit.
                runCatching { server.close() }
                // The identity check stops this worker from clearing a newer flow's server that
                // has already been stored.
                if (activeAuthServer === server) activeAuthServer = null
            }
            // Only a found URL is delivered; every other ending leaves the callback uncalled.
            landingUrl?.let { u -> SwingUtilities.invokeLater { onCallbackUrl(u) } }
        }.apply { isDaemon = true }.start()
    }

    override fun cancelOAuth() {
        // Closing the socket makes a blocked accept in the worker throw, which sends the worker to
        // its finally block.
        runCatching { activeAuthServer?.close() }
        activeAuthServer = null
    }

    override fun openExternalUrl(url: String): Boolean = openSystemBrowser(url)

    /**
     * Returns whether some launcher started; true does not show that a page actually loaded.
     */
    private fun openSystemBrowser(url: String): Boolean {
        if (Desktop.isDesktopSupported()) {
            val desktop = Desktop.getDesktop()
            if (desktop.isSupported(Desktop.Action.BROWSE) &&
                runCatching { desktop.browse(URI(url)) }.isSuccess
            ) return true
        }
        // The OS is picked by substring: "Mac OS X" gives open, and something like "Linux" gives
        // xdg-open.
        val os = (System.getProperty("os.name") ?: "").lowercase()
        val cmd = when {
            "win" in os -> listOf("rundll32", "url.dll,FileProtocolHandler", url)
            "mac" in os -> listOf("open", url)
            else -> listOf("xdg-open", url)
        }
        // Success only means the process started; its exit code is never checked.
        return runCatching { ProcessBuilder(cmd).start() }.isSuccess
    }

    private companion object {
        /** Preferred loopback port range; falls back to any free port. */
        const val PORT_FROM = 43821
        const val PORT_TO = 43825

        /**
         * Callback landing page. When the request carries no tokens, code or
         * error, the page re-requests itself with the URL fragment moved into
         * the query string; otherwise it only shows the done message.
         */
        fun authCallbackHtml(doneTitle: String, doneBody: String, relayFragment: Boolean): String {
            // Ampersand is replaced first so that the entities added afterwards are not escaped a
            // second time.
            val esc = { s: String -> s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") }
            // The script acts only when there is something after '#'. location.replace swaps the
            // page without adding a history entry.
            val relay = if (relayFragment) {
                """<script>if(location.hash&&location.hash.length>1){location.replace('/auth/callback?'+location.hash.slice(1));}</script>"""
            } else ""
            // doneTitle and doneBody are escaped in every place they appear.
            return """<!DOCTYPE html><html lang="cs"><head><meta charset="utf-8"><title>${esc(doneTitle)}</title>$relay
<style>body{font-family:system-ui,-apple-system,sans-serif;background:#181411;color:#f5efe8;display:flex;align-items:center;justify-content:center;min-height:100vh;margin:0;padding:24px;box-sizing:border-box}
.card{max-width:420px;background:#241e19;border:1px solid rgba(255,255,255,.1);border-radius:22px;padding:28px;text-align:center}
h1{font-size:22px;margin:0 0 10px;color:#ff8a3d}p{font-size:15px;line-height:1.5;margin:0;color:#d6cdc3}</style></head>
<body><div class="card"><h1>${esc(doneTitle)}</h1><p>${esc(doneBody)}</p></div></body></html>"""
        }
    }
}
