package org.mibetec.mibetec.platform

/** Checks for a newer version and installs it. Callbacks arrive on the Swing thread. */
interface AppUpdater {
    /** A non-interactive check reports no error on failure. */
    fun check(interactive: Boolean, cb: (UpdateState) -> Unit)
    fun install(cb: (UpdateState) -> Unit)
}

data class UpdateState(
    val currentVersion: String,
    val latestVersion: String? = null,
    val checking: Boolean = false,
    val available: Boolean = false,
    val installing: Boolean = false,
    val installedTo: String? = null,
    val errorKey: String? = null,
    val upToDate: Boolean = false,
)
