/*
 * The desktop start: loads the content, the persistent settings and the platform services, builds
 * the view model and opens the main window. Escape goes back one layer; the window regaining focus
 * counts as the app coming to the foreground.
 */
package org.mibetec.mibetec.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.runtime.DisposableEffect
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.Properties
import org.mibetec.mibetec.AppViewModel
import org.mibetec.mibetec.MibetecApp
import org.mibetec.mibetec.data.Content
import org.mibetec.mibetec.handleBack

/** The commit this copy was built from, as the build recorded it. */
fun buildCommit(): String = Properties().run {
    Thread.currentThread().contextClassLoader.getResourceAsStream("git.properties")?.use { load(it) }
    getProperty("git.commit.id.abbrev") ?: "unknown"
}

fun main() {
    val content = Content.load()
    val platform = DesktopPlatform(buildCommit(), DesktopPrefs.default(), Install.detect(content.supabaseUrl + "/updates/desktop.json"))
    val vm = AppViewModel(content, platform)
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "Mibetec",
            state = rememberWindowState(width = 1200.dp, height = 820.dp),
            onKeyEvent = { it.type == KeyEventType.KeyDown && it.key == Key.Escape && vm.handleBack() },
        ) {
            DisposableEffect(window) {
                val focus = object : WindowAdapter() {
                    override fun windowGainedFocus(e: WindowEvent) = vm.onAppForegrounded()
                }
                window.addWindowFocusListener(focus)
                onDispose { window.removeWindowFocusListener(focus) }
            }
            MibetecApp(vm)
        }
    }
}
