/*
 * The tutor's daily quota as far as the device knows it. The server counts the real one; each
 * reply carries its remaining and limit, which are kept here for the day they came on. On a new
 * day, or before any reply, the whole limit of the plan is left.
 */
package org.mibetec.mibetec.data

import java.time.LocalDate
import org.mibetec.mibetec.platform.Prefs

class GradAiStore(private val prefs: Prefs, private val today: () -> LocalDate = { LocalDate.now() }) {

    private val synced: Boolean get() = prefs.getString("gradai_day") == today().toString()

    /** Free users have no tutor messages. */
    fun limit(isPremium: Boolean): Int =
        if (!isPremium) 0 else if (synced) prefs.getInt("gradai_limit", PREMIUM_LIMIT) else PREMIUM_LIMIT

    fun remaining(isPremium: Boolean): Int =
        if (synced) minOf(prefs.getInt("gradai_remaining"), limit(isPremium)) else limit(isPremium)

    fun canSend(isPremium: Boolean): Boolean = remaining(isPremium) > 0

    fun syncServerRemaining(remaining: Int, limit: Int) {
        prefs.putString("gradai_day", today().toString())
        prefs.putInt("gradai_remaining", maxOf(0, remaining))
        prefs.putInt("gradai_limit", limit)
    }

    companion object {
        const val PREMIUM_LIMIT = 30
    }
}
