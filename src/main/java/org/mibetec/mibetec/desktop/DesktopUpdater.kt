/*
 * Reads the update feed {"version", "commit", "url", "notes"} at install.feedUrl and downloads the
 * newer version into install.dir. Network work runs on daemon threads; every state is posted to
 * the Swing thread.
 */
package org.mibetec.mibetec.desktop

import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import org.json.JSONObject
import org.mibetec.mibetec.platform.AppUpdater
import org.mibetec.mibetec.platform.UpdateState

/**
 * Both calls start from an idle state that holds only the current version and post a busy copy of
 * it at once. A worker thread then posts one final state, so the callback sees two states per
 * call.
 */
class DesktopUpdater(
    private val commit: String,
    private val versionName: String,
    private val install: Install,
) : AppUpdater {

    override fun check(interactive: Boolean, cb: (UpdateState) -> Unit) {
        val idle = UpdateState(currentVersion = versionName)
        post(cb, idle.copy(checking = true))
        thread(isDaemon = true, name = "update-check") {
            val state = try {
                val latest = feed().getString("version")
                // The feed version is compared with versionName as numbers. For example, feed
                // "1.10" against "1.6" compares 10 with 6 and gives 1, so the update is available.
                // An equal version sets upToDate instead.
                val newer = compareVersions(latest, versionName) > 0
                idle.copy(latestVersion = latest, available = newer, upToDate = !newer)
            } catch (_: Exception) {
                // A failed background check posts the plain idle state, so the user sees no error.
                // Only an interactive check gets the network error key.
                if (interactive) idle.copy(errorKey = "upd_err_network") else idle
            }
            post(cb, state)
        }
    }

    override fun install(cb: (UpdateState) -> Unit) {
        val idle = UpdateState(currentVersion = versionName)
        post(cb, idle.copy(installing = true))
        thread(isDaemon = true, name = "update-install") {
            var latest: String? = null
            var part: File? = null
            val state = try {
                val feed = feed()
                latest = feed.getString("version")
                // The version names the file, so it may not lead out of the install folder.
                require(latest.matches(Regex("[0-9A-Za-z._-]+")))
                // A relative "url" in the feed resolves against the feed's own address. For
                // example, "mibetec-1.7.jar" lands beside desktop.json. An absolute URL is used as
                // it is.
                val url = URI(install.feedUrl).resolve(feed.getString("url")).toString()
                install.dir.mkdirs()
                val target = File(install.dir, "mibetec-$latest.jar")
                // The download is written under a ".part" name and renamed only when complete. A
                // broken transfer therefore never leaves a jar under the final name.
                part = File(install.dir, target.name + ".part")
                open(url).use { input -> part.outputStream().use { input.copyTo(it) } }
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                idle.copy(latestVersion = latest, installedTo = target.path)
            } catch (_: Exception) {
                // The partial file is removed on any failure. If the feed was already read, latest
                // is kept and available stays true, so the user can try again.
                part?.delete()
                idle.copy(latestVersion = latest, available = latest != null, errorKey = "upd_err_install")
            }
            post(cb, state)
        }
    }

    private fun feed() = JSONObject(open(install.feedUrl).use { it.readBytes().decodeToString() })

    private fun open(url: String): InputStream {
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 30_000
        // Tells the feed which build asks.
        conn.setRequestProperty("User-Agent", "mibetec-desktop/$versionName ($commit)")
        // Any status other than 200 throws. The caller's catch turns that into its error state.
        if (conn.responseCode != 200) {
            conn.disconnect()
            error("HTTP ${conn.responseCode}")
        }
        return conn.inputStream
    }

    /**
     * The callback always goes through invokeLater, even when the caller is already on the Swing
     * thread. So a state always arrives after the current event-thread task has finished.
     */
    private fun post(cb: (UpdateState) -> Unit, state: UpdateState) = SwingUtilities.invokeLater { cb(state) }

    /** Compares dotted versions part by part as numbers: 1.10 > 1.9 > 1.6, and 1.6 == 1.6.0. */
    private fun compareVersions(a: String, b: String): Int {
        // Each part keeps only its digits. A part with no digits, or an empty part, counts as 0.
        val x = a.split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        // Missing trailing parts count as 0, so "1.6" equals "1.6.0".
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}
