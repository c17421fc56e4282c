/*
 * Exercises the desktop services behind the platform layer against real processes, files and
 * loopback sockets. It covers the C# runner, PDF export, the sign-in callback listener and the
 * updater. A TemporaryFolder rule gives each test its own prefs file and install folder, and
 * platform() joins them into a DesktopPlatform with a chosen update feed URL. Calls that report
 * through callbacks are started on the Swing thread. Their results are waited for with blocking
 * queues or the await polling helper, within 20 or 30 seconds. server() runs a JDK HttpServer on a
 * free loopback port and stops it when its block ends.
 */
package org.mibetec.mibetec

import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.mibetec.mibetec.data.Content
import org.mibetec.mibetec.data.StudySheet
import org.mibetec.mibetec.desktop.CSharpLab
import org.mibetec.mibetec.desktop.DesktopPdf
import org.mibetec.mibetec.desktop.DesktopPlatform
import org.mibetec.mibetec.desktop.DesktopPrefs
import org.mibetec.mibetec.desktop.DesktopUpdater
import org.mibetec.mibetec.desktop.Install
import org.mibetec.mibetec.platform.CSharpRun
import org.mibetec.mibetec.platform.UpdateState

class ServicesTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun platform(feedUrl: String) =
        DesktopPlatform("test", DesktopPrefs(File(tmp.root, "prefs.properties")), Install(tmp.newFolder(), feedUrl))

    @Test fun csharpProgramEchoesTypedInputThroughThePlatform() {
        val results = LinkedBlockingQueue<CSharpRun>()
        val source = """
            using System;
            class Program { static void Main() { var name = Console.ReadLine(); Console.WriteLine("Ahoj, " + name + "!"); } }
        """.trimIndent()
        // runCSharp starts on the Swing thread and reports through its callback, and the queue
        // hands the result to the test thread; the input ends in a newline so ReadLine returns the
        // line.
        SwingUtilities.invokeAndWait { platform("").runCSharp(source, "Žofie\n") { results.put(it) } }
        // poll returns null after 30 seconds, and the !! then fails the test.
        val run = results.poll(30, TimeUnit.SECONDS)!!
        assertEquals(CSharpRun("ok", "Ahoj, Žofie!"), run)
    }

    @Test fun syntaxErrorFailsWithTheCompilerMessage() {
        // CSharpLab is called directly, without the platform or the Swing thread, and the output
        // must contain the compiler's error code CS1525.
        val run = CSharpLab.run("class Program { static void Main() { int x = } }", "")
        assertEquals("fail", run.status)
        assertTrue(run.output, run.output.contains("error CS1525"))
    }

    @Test fun endlessLoopTimesOutKeepingOutputSoFar() {
        val source = """
            using System;
            class Program { static void Main() { Console.WriteLine("start"); Console.Out.Flush(); while (true) { } } }
        """.trimIndent()
        // The run must end with status timeout and keep the flushed line; the compared output is
        // start without the line break WriteLine adds.
        val run = CSharpLab.run(source, "")
        assertEquals("timeout", run.status)
        assertEquals("start", run.output)
    }

    @Test fun studySheetPdfHoldsItsText() {
        val file = File(tmp.root, "sheet.pdf")
        // The title and lines hold Czech diacritics, and the extracted text must contain each of
        // them exactly as written.
        val sheet = StudySheet("Sítě – opakování", "site", listOf(
            StudySheet.Section("Přepínač", listOf("Přeposílá rámce podle MAC adres.", "Žluťoučký kůň")),
            StudySheet.Section("Směrovač", listOf("Spojuje sítě.")),
        ))
        DesktopPdf.write(sheet, file)
        val reader = PdfReader(file.path)
        // The text of all pages is joined, so a section that moves to a later page still counts.
        val text = (1..reader.numberOfPages).joinToString("\n") { PdfTextExtractor(reader).getTextFromPage(it) }
        reader.close()
        for (s in listOf("Sítě – opakování", "Přepínač", "Přeposílá rámce podle MAC adres.", "Žluťoučký kůň", "Směrovač")) {
            assertTrue("missing $s in $text", text.contains(s))
        }
    }

    @Test fun signInCallbackIsReadAfterAConnectionThatSendsNothing() {
        val callback = LinkedBlockingQueue<String>()
        // The third argument gets the redirect address the listener waits on and returns the page
        // to open; here it acts as the browser, and the last lambda gets the callback URL, or
        // null, which becomes "no callback".
        platform("").startOAuth("Hotovo", "Vraťte se do aplikace", { redirect ->
            // The browser's part: a speculative connection that stays silent, then the callback.
            val uri = URI(redirect)
            Thread {
                // The outer socket connects and sends nothing, staying open while the inner one
                // sends the callback, so the listener must not block on the first connection.
                Socket(uri.host, uri.port).use {
                    Socket(uri.host, uri.port).use { s ->
                        s.getOutputStream().write("GET /auth/callback?code=abc HTTP/1.1\r\n\r\n".toByteArray())
                        // Reading to the end keeps the inner socket open until the listener
                        // answers and closes it.
                        s.getInputStream().readBytes()
                    }
                }
            }.apply { isDaemon = true }.start()
            "about:blank"
        }) { callback.put(it ?: "no callback") }
        val url = callback.poll(30, TimeUnit.SECONDS)
        // Only the end of the URL is checked, because its host and port come from the listener.
        assertTrue("got $url", url?.endsWith("/auth/callback?code=abc") == true)
    }

    private fun <T> server(block: (HttpServer, String) -> T): T {
        // Port 0 lets the system pick a free port, and the base URL is built from the address the
        // server actually got.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.start()
        try {
            return block(server, "http://${server.address.hostString}:${server.address.port}")
        } finally {
            // stop(0) stops the server at once, and because it sits in finally it runs even when
            // the block throws.
            server.stop(0)
        }
    }

    /** Reads the state on the Swing thread until it satisfies done. */
    private fun <T> await(read: () -> T, done: (T) -> Boolean): T {
        // The deadline is 20 seconds; each round reads the state on the Swing thread, where the
        // view model updates it, then sleeps 50 ms.
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        while (true) {
            var v: T? = null
            SwingUtilities.invokeAndWait { v = read() }
            if (done(v as T)) return v as T
            // Once the deadline passes, this fails with the last value read.
            assertTrue("timed out at $v", System.nanoTime() < end)
            Thread.sleep(50)
        }
    }

    @Test fun updateCheckFindsNewerVersionAndInstallDownloadsIt() = server { server, base ->
        val jar = ByteArray(3000) { (it % 251).toByte() }
        server.createContext("/updates/desktop.json") { ex ->
            val body = """{"version":"1.7","commit":"abc1234","url":"$base/updates/files/mibetec-1.7.jar","notes":"x"}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.createContext("/updates/files/mibetec-1.7.jar") { ex ->
            ex.sendResponseHeaders(200, jar.size.toLong()); ex.responseBody.use { it.write(jar) }
        }
        val vm = AppViewModel(Content.load(), platform("$base/updates/desktop.json"))
        SwingUtilities.invokeAndWait { vm.checkUpdate(true) }
        // Waits until the check has ended with either a version or an error, not just until
        // checking turns false.
        val checked = await({ vm.update }) { !it.checking && (it.latestVersion != null || it.errorKey != null) }
        // The expected state gives the installed version as 1.6, so the feed's 1.7 counts as
        // available.
        assertEquals(UpdateState("1.6", latestVersion = "1.7", available = true), checked)
        SwingUtilities.invokeAndWait { vm.installUpdate() }
        val done = await({ vm.update }) { !it.installing && (it.installedTo != null || it.errorKey != null) }
        assertNull(done.errorKey)
        // The installed file must be named mibetec-1.7.jar and hold exactly the served bytes.
        assertEquals("mibetec-1.7.jar", File(done.installedTo!!).name)
        assertArrayEquals(jar, File(done.installedTo!!).readBytes())
    }

    @Test fun failedCheckReportsNetworkErrorOnlyWhenInteractive() = server { _, base ->
        // The server has no feed, so every check gets 404.
        val updater = DesktopUpdater("test", "1.6", Install(tmp.newFolder(), "$base/updates/desktop.json"))
        for (interactive in listOf(true, false)) {
            val states = LinkedBlockingQueue<UpdateState>()
            // Each check reports at least twice: first a checking state, then the result.
            SwingUtilities.invokeAndWait { updater.check(interactive) { states.put(it) } }
            assertTrue(states.poll(20, TimeUnit.SECONDS)!!.checking)
            val result = states.poll(20, TimeUnit.SECONDS)!!
            // Only the interactive check sets an error key; the background check ends not
            // available, not checking and with no error.
            assertEquals(if (interactive) "upd_err_network" else null, result.errorKey)
            assertFalse(result.available || result.checking)
        }
    }
}
