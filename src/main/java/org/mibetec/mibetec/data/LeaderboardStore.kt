/*
 * The leaderboard's local side: the chosen nickname, the XP rule, and the lists the dialog shows.
 * Live entries come from the server with the user's own row replaced by the local one, which is
 * always current; without them a few practice rivals are made up around the user, the same ones
 * for the same stats.
 */
package org.mibetec.mibetec.data

import org.mibetec.mibetec.platform.Prefs

class LeaderboardStore(private val prefs: Prefs) {

    var nickname: String
        get() = prefs.getString("lb_nickname") ?: ""
        set(v) = prefs.putString("lb_nickname", v.trim().takeIf { it.isNotEmpty() })

    /** Nickname first, then the account's name, then `fallback`. */
    fun resolvedName(userDisplay: String?, fallback: String): String =
        nickname.ifBlank { userDisplay?.takeIf { it.isNotBlank() } ?: fallback }

    fun mergeRemote(remote: List<LeaderboardEntry>, me: LeaderboardEntry, sort: LeaderboardSort): List<LeaderboardEntry> =
        sorted(remote.filterNot { it.isMe || it.id == me.id } + me, sort)

    fun practiceEntries(me: LeaderboardEntry, sort: LeaderboardSort): List<LeaderboardEntry> =
        sorted(RIVALS.mapIndexed { i, (name, dEx, dStreak) ->
            val ex = maxOf(0, me.exercisesDone + dEx)
            val streak = maxOf(0, me.streak + dStreak)
            val best = maxOf(streak, me.bestStreak + dStreak)
            LeaderboardEntry("practice_$i", name, xpFor(ex, best), ex, streak, best, isPremium = false)
        } + me, sort)

    private fun sorted(list: List<LeaderboardEntry>, sort: LeaderboardSort) = list.sortedWith(
        compareByDescending<LeaderboardEntry> {
            when (sort) {
                LeaderboardSort.XP -> it.xp
                LeaderboardSort.STREAK -> it.streak
                LeaderboardSort.EXERCISES -> it.exercisesDone
            }
        }.thenByDescending { it.isMe }.thenBy { it.name },
    )

    companion object {
        /** Name, exercises and streak days relative to the user. */
        private val RIVALS = listOf(
            Triple("Adéla", 12, 3),
            Triple("Tomáš", 5, -1),
            Triple("Klára", -3, 6),
            Triple("Ondřej", 1, 0),
            Triple("Eliška", -8, -2),
        )

        /** 10 XP per completed exercise, 5 per day of the best streak. */
        fun xpFor(exercisesDone: Int, bestStreak: Int): Int = exercisesDone * 10 + bestStreak * 5
    }
}
