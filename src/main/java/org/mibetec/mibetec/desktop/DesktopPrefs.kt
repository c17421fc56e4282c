/*
 * Desktop settings: a Properties file, read once and written whole after every change. The write
 * goes to a temporary file in the same folder that then replaces the old one, so a crash never
 * leaves half a file.
 */
package org.mibetec.mibetec.desktop

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties
import org.mibetec.mibetec.platform.Prefs

class DesktopPrefs(private val file: File) : Prefs {

    private val props = Properties().apply {
        if (file.isFile) file.inputStream().use { load(it) }
    }

    @Synchronized override fun getString(k: String): String? = props.getProperty(k)

    @Synchronized override fun putString(k: String, v: String?) {
        if (v == null) props.remove(k) else props.setProperty(k, v)
        save()
    }

    override fun getInt(k: String, d: Int): Int = getString(k)?.toIntOrNull() ?: d
    override fun putInt(k: String, v: Int) = putString(k, v.toString())
    override fun getLong(k: String, d: Long): Long = getString(k)?.toLongOrNull() ?: d
    override fun putLong(k: String, v: Long) = putString(k, v.toString())
    override fun getBool(k: String, d: Boolean): Boolean = getString(k)?.toBooleanStrictOrNull() ?: d
    override fun putBool(k: String, v: Boolean) = putString(k, v.toString())

    private fun save() {
        val dir = file.absoluteFile.parentFile.apply { mkdirs() }
        // Owner-only (0600 on POSIX): the file also keeps the account session.
        val tmp = Files.createTempFile(dir.toPath(), "prefs", ".tmp").toFile()
        tmp.outputStream().use { props.store(it, null) }
        try {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: AtomicMoveNotSupportedException) {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    companion object {
        /** `$XDG_CONFIG_HOME/mibetec/prefs.properties`, or `~/.config/mibetec/prefs.properties`. */
        fun default(): DesktopPrefs {
            val base = System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() }?.let { File(it) }
                ?: File(System.getProperty("user.home"), ".config")
            return DesktopPrefs(File(base, "mibetec/prefs.properties"))
        }
    }
}
