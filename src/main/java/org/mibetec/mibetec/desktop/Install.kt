package org.mibetec.mibetec.desktop

import java.io.File

/**
 * How and where this copy is installed: [dir] receives downloaded versions, [feedUrl] tells the
 * newest one.
 */
data class Install(val dir: File, val feedUrl: String) {
    companion object {
        /** The folder of the running jar when it can be written, else an app folder in the user's home. */
        fun detect(feedUrl: String): Install {
            val source = runCatching { File(Install::class.java.protectionDomain.codeSource.location.toURI()) }.getOrNull()
            val dir = source?.takeIf { it.isFile }?.parentFile?.takeIf { it.canWrite() }
                ?: File(System.getProperty("user.home"), ".mibetec")
            return Install(dir, feedUrl)
        }
    }
}
