/*
 * The program as the desktop start joins it (content, desktop prefs, platform, view model), over a
 * prefs file of the test's own instead of the user's.
 */
package org.mibetec.mibetec

import java.io.File
import org.mibetec.mibetec.data.Content
import org.mibetec.mibetec.desktop.DesktopPlatform
import org.mibetec.mibetec.desktop.DesktopPrefs
import org.mibetec.mibetec.desktop.Install

fun testProgram(prefsFile: File, content: Content = Content.load()): AppViewModel = AppViewModel(
    content,
    DesktopPlatform("test", DesktopPrefs(prefsFile), Install(prefsFile.parentFile, content.supabaseUrl + "/updates/desktop.json")),
)
