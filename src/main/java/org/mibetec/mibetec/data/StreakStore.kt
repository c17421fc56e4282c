/*
 * The daily streak over Prefs. The first activity of a day ignites it: one more day when the last
 * active day was yesterday, otherwise a new streak of one. Days missed in between are covered by
 * freezes, one each, when there are enough of them; otherwise the streak is lost. Every seven days
 * of streak earn a freeze, up to the plan's cap.
 */
package org.mibetec.mibetec.data

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.mibetec.mibetec.platform.Prefs

data class StreakIgnition(val previous: Int, val current: Int, val earnedFreeze: Boolean)

class StreakStore(private val prefs: Prefs, private val today: () -> LocalDate = { LocalDate.now() }) {

    val currentStreak: Int get() = prefs.getInt("streak_current")
    val bestStreak: Int get() = prefs.getInt("streak_best")
    val freezes: Int get() = prefs.getInt("streak_freezes")
    val freezeCap: Int get() = prefs.getInt("streak_cap", FREE_CAP)

    private var lastDay: LocalDate?
        get() = prefs.getString("streak_last")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        set(v) = prefs.putString("streak_last", v?.toString())

    /** Lowers the stored freezes when the cap drops, e.g. after premium ends. */
    fun syncFreezeCap(isPremium: Boolean) {
        val cap = if (isPremium) PREMIUM_CAP else FREE_CAP
        prefs.putInt("streak_cap", cap)
        if (freezes > cap) prefs.putInt("streak_freezes", cap)
    }

    /**
     * Example: last active Monday, today Thursday: two days missed. With two freezes both are
     * used and the streak goes on as if Wednesday was active; with one the streak is lost.
     */
    fun applyAutoFreezeIfNeeded(isPremium: Boolean) {
        syncFreezeCap(isPremium)
        val last = lastDay ?: return
        val missed = ChronoUnit.DAYS.between(last, today()).toInt() - 1
        if (missed <= 0 || currentStreak == 0) return
        if (missed <= freezes) {
            prefs.putInt("streak_freezes", freezes - missed)
            lastDay = today().minusDays(1)
        } else prefs.putInt("streak_current", 0)
    }

    /** Null when today is already counted. */
    fun recordToday(isPremium: Boolean): StreakIgnition? {
        applyAutoFreezeIfNeeded(isPremium)
        val day = today()
        if (lastDay == day) return null
        val previous = if (lastDay == day.minusDays(1)) currentStreak else 0
        val current = previous + 1
        prefs.putInt("streak_current", current)
        prefs.putInt("streak_best", maxOf(bestStreak, current))
        lastDay = day
        val earned = current % 7 == 0 && freezes < freezeCap
        if (earned) prefs.putInt("streak_freezes", freezes + 1)
        return StreakIgnition(previous, current, earned)
    }

    companion object {
        const val FREE_CAP = 1
        const val PREMIUM_CAP = 3
    }
}
