package org.mibetec.mibetec.platform

import androidx.compose.ui.text.font.FontFamily
import java.io.File
import org.mibetec.mibetec.data.PdfExportResult
import org.mibetec.mibetec.data.StudySheet

/**
 * Platform-specific services. Most methods are async with a callback.
 */
interface Platform {
    /** Key of the welcome screen message. */
    val welcomeKey: String

    /** The app version. */
    val versionName: String

    /** The build commit. */
    val commit: String

    /** True for debug builds. */
    val isDebug: Boolean get() = false

    /** Persistent settings storage. */
    val prefs: Prefs

    /** Checks for updates and installs them on the platform. */
    val updater: AppUpdater

    /** Text-to-speech. */
    fun speaker(): Speaker

    /** Headless audio track player. Returns null if the platform doesn't
     *  provide one. See [AudioTrackPlayer] for the contract. */
    fun audioTrackPlayer(): AudioTrackPlayer? = null

    /** Directory for cached audio files used with [AudioTrackPlayer].
     *  Null if the platform has none. */
    fun videoAudioCacheDir(): File? = null

    /** Runs C# source with the given stdin and reports the result; the
     *  default reports "unavailable". */
    fun runCSharp(source: String, stdin: String, cb: (CSharpRun) -> Unit) =
        cb(CSharpRun("unavailable", ""))

    /** Renders a [StudySheet] as a PDF. The default reports failure on
     *  platforms without PDF export. */
    fun exportPdf(sheet: StudySheet, cb: (PdfExportResult) -> Unit) =
        cb(PdfExportResult(false, null, 2))

    /** Runs the OAuth sign-in and delivers the callback URL; the default
     *  delivers null. */
    fun startOAuth(
        doneTitle: String,
        doneBody: String,
        buildAuthorizeUrl: (String) -> String,
        onCallbackUrl: (String?) -> Unit
    ) = onCallbackUrl(null)

    /** Interrupts an active sign-in. No-op by default. */
    fun cancelOAuth() {}

    /** Opens a URL externally. Returns true on success. */
    fun openExternalUrl(url: String): Boolean = false

    /** Font for display headings; Serif by default. */
    val displayFont: FontFamily get() = FontFamily.Serif
}
