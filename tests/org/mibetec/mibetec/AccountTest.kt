/*
 * Runs AppViewModel end to end against the Python backend in stubs/, started for each test on a
 * free loopback port, with the browser step of sign-in replaced by a plain HTTP request. startStub
 * seeds the stub's state.json and swaps its billing for plans read from billing.json, which only
 * markPaid writes. Each test makes its own view models over per-name properties files in one temp
 * dir, calls them on the Swing event thread through ui, and waits through await, which polls there
 * for up to ten seconds. Every output line of the stub after the first counts as a request.
 */
package org.mibetec.mibetec

import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.SwingUtilities
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.mibetec.mibetec.data.Content
import org.mibetec.mibetec.data.GradAiContext
import org.mibetec.mibetec.data.PaywallReason
import org.mibetec.mibetec.data.PremiumPlan
import org.mibetec.mibetec.desktop.DesktopPlatform
import org.mibetec.mibetec.desktop.DesktopPrefs
import org.mibetec.mibetec.desktop.Install
import org.mibetec.mibetec.platform.Platform

/** Runs the program against the stubs/ backend started on a free loopback port. */
class AccountTest {
    private val dir: File = Files.createTempDirectory("account").toFile()
    private val data = File(dir, "stub").apply { mkdirs() }
    /**
     * A socket bound to port 0 gets a free port and is closed at once; the stub binds that port
     * afterwards.
     */
    private val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    private lateinit var stub: Process
    /**
     * Written by the reader thread started in startStub and read by the test thread.
     */
    private val requests = AtomicInteger()

    /** The browser's part of sign-in done by a plain GET; the stub redirects to the callback at once. */
    private class Browserless(d: DesktopPlatform) : Platform by d {
        // The last URL the program asked to open; returning true makes it carry on as if a browser
        // had opened it.
        var opened: String? = null
        override fun openExternalUrl(url: String): Boolean { opened = url; return true }
        override fun startOAuth(
            doneTitle: String, doneBody: String, buildAuthorizeUrl: (String) -> String, onCallbackUrl: (String?) -> Unit,
        ) {
            // Port 9 on the loopback is never contacted: redirects are off, so the stub's answer
            // is read here and its Location header, the callback URL, is passed on unfollowed, or
            // null when absent.
            val c = URI(buildAuthorizeUrl("http://127.0.0.1:9/auth/callback")).toURL().openConnection() as HttpURLConnection
            c.instanceFollowRedirects = false
            val location = c.getHeaderField("Location")
            // The callback runs on the Swing thread, where the tests make every other view-model
            // call.
            SwingUtilities.invokeLater { onCallbackUrl(location) }
        }
    }

    @Before fun startStub() {
        // Another account's live row, as if it had synced before.
        File(data, "state.json").writeText(
            """{"leaderboard": {"rival": {"id": "rival", "name": "Rival", "exercises_done": 40, "streak": 2, "best_streak": 9}}}""",
        )
        // Test code alone makes an account paid: it swaps the stand-in's always-unpaid billing for
        // the plans this test writes into billing.json.
        val hook = "import json, os, sys; sys.path.insert(0, 'stubs'); import backend\n" +
            "def plan(uid):\n    try: return json.load(open(os.path.join(backend.DATA, 'billing.json'))).get(uid, 'FREE')\n" +
            "    except OSError: return 'FREE'\n" +
            "backend.Handler.log_message = lambda self, *a: print(self.path, flush=True)\n" +
            "backend.plan = plan; sys.argv[1:] = ['--port', '$port', '--data', sys.argv[1]]; backend.main()"
        // The hook rewrites argv so the stub gets the free port and the data dir; its log_message
        // override prints each request path, the lines the counter counts. A user absent from
        // billing.json, or a missing file, stays FREE.
        stub = ProcessBuilder("python3", "-c", hook, data.path)
            .redirectErrorStream(true).start()
        val out = stub.inputStream.bufferedReader()
        // Read here, this first line is not counted as a request.
        out.readLine() // printed once it listens
        // A daemon thread, so it cannot keep the JVM alive.
        Thread { out.forEachLine { requests.incrementAndGet() } }.apply { isDaemon = true }.start()
        // Set before any test calls start, so every view model talks to the stub.
        System.setProperty("mibetec.backend", "http://127.0.0.1:$port")
    }

    @After fun stopStub() {
        stub.destroy()
        // Cleared so later tests do not reach a stopped stub.
        System.clearProperty("mibetec.backend")
    }

    private fun start(name: String): Pair<AppViewModel, Browserless> {
        val content = Content.load()
        val platform = Browserless(DesktopPlatform("test", DesktopPrefs(File(dir, "$name.properties")),
            Install(dir, content.supabaseUrl + "/updates/desktop.json")))
        // The properties file is named per account, so two names act as two installs sharing one
        // backend.
        return AppViewModel(content, platform) to platform
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> ui(f: () -> T): T {
        var r: Any? = null
        SwingUtilities.invokeAndWait { r = f() }
        return r as T
    }

    private fun await(cond: () -> Boolean) {
        // Re-checks cond on the event thread every 20 ms; check throws with "timed out" once 10 s
        // have passed.
        val end = System.currentTimeMillis() + 10_000
        while (!ui(cond)) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Returns only once sign-in has ended and the account reads signed in.
     */
    private fun AppViewModel.signIn() {
        ui { signInWithOAuth("google", content.supabaseUrl, content.supabaseKey) }
        await { account.isSignedIn && !account.busy }
    }

    /** Test code alone marks the account paid (read by the hook in startStub). */
    private fun markPaid() = File(data, "billing.json").writeText("""{"stub-user-1": "YEARLY"}""")

    @Test
    fun freeAccountSignsInCannotSyncCheckoutTakesNoPaymentRestoreFindsNone() {
        val (vm, platform) = start("free")
        vm.signIn()
        assertEquals("tester@stub.invalid", vm.account.userDisplay)
        ui { vm.syncAccount(true) }
        // A free account asking to sync gets the cloud-sync paywall.
        assertEquals(PaywallReason.CLOUD_SYNC, vm.paywallReason)

        ui { vm.startCheckout(PremiumPlan.YEARLY) }
        await { vm.pendingCheckoutUrl != null }
        // The checkout page is opened through the platform, and the stub's page says it takes no
        // payment; the plan stays FREE.
        assertEquals(vm.pendingCheckoutUrl, platform.opened)
        assertTrue("No payment is taken" in URI(platform.opened!!).toURL().readText())
        assertEquals(PremiumPlan.FREE, vm.premiumPlan)

        ui { vm.closePaywall(); vm.refreshBillingStatus(true) }
        await { !vm.billingBusy }
        // Restoring finds no purchase for a free account.
        assertEquals("prem_restore_none", vm.billingMessageKey)
        assertEquals(PremiumPlan.FREE, vm.premiumPlan)

        ui { vm.signOutAccount() }
        assertFalse(vm.account.isSignedIn)
        // A fresh view model over the same prefs starts signed out, so the sign-out was saved.
        assertFalse(start("free").first.account.isSignedIn)
    }

    @Test
    fun paidAccountMergesProgressBothWaysLeaderboardLiveTutorUntilQuota() {
        // Written before either sign-in, so both accounts read YEARLY.
        markPaid()
        val (a, _) = start("a")
        ui { a.markNet(1) }
        a.signIn()
        assertEquals(PremiumPlan.YEARLY, a.premiumPlan)

        val (b, _) = start("b")
        ui { b.markHw(1) }
        b.signIn()
        // b receives a's lesson on sign-in; a then syncs and receives b's, so progress merges both
        // ways.
        assertTrue(b.progress.netDone(1))
        ui { a.syncAccount(true) }
        await { !a.account.busy && a.progress.hwDone(1) }

        ui { a.openLeaderboard() }
        await { !a.leaderboardLoading }
        assertTrue(a.leaderboardLive)
        // Both a and b sign in as the stub's one user, which is listed once beside the seeded
        // rival.
        assertEquals(listOf("Rival", "tester@stub.invalid"), ui { a.leaderboardEntries() }.map { it.name }.sorted())

        ui { a.openGradAi(GradAiContext(topic = "IP")) }
        // Seven questions against a quota of five: only five get a reply, and the limit flag is
        // set.
        repeat(7) {
            ui { a.sendGradAiMessage("Co je maska sítě?") }
            await { !a.gradAiThinking }
        }
        val replies = a.gradAiMessages.filter { !it.fromUser }
        assertEquals(5, replies.size) // the stub's daily quota
        // The stub's reply echoes the question.
        assertTrue("Co je maska sítě?" in replies.last().text)
        assertTrue(a.gradAiLimitReached)

        // Billing answers start no endless chain of background syncs: the requests come to rest.
        Thread.sleep(500)
        // Two samples 500 ms apart must match once the counts stop rising.
        val settled = requests.get()
        Thread.sleep(500)
        assertEquals(settled, requests.get())
    }
}
