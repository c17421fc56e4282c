/*
 * The premium plan and the free tier's daily counters, over Prefs. The plan comes from the last
 * billing status the server confirmed, or in debug builds from the debug override they set. The
 * counters belong to one local day: on a new day they read as zero again.
 */
package org.mibetec.mibetec.data

import java.time.LocalDate
import org.mibetec.mibetec.platform.Prefs

class PremiumStore(
    private val prefs: Prefs,
    private val debugBuild: Boolean = false,
    private val today: () -> LocalDate = { LocalDate.now() },
) {

    /** Set by `AppViewModel.applyPremiumPlan` (debug builds); any saved or cleared status ends it. */
    var debugOverride: Boolean
        get() = prefs.getBool("premium_debug_override")
        set(v) = prefs.putBool("premium_debug_override", v)

    var plan: PremiumPlan
        get() = if (debugBuild && debugOverride) planOf(prefs.getString("premium_debug_plan"))
            else loadBillingStatus().let { if (it.isPremium) it.plan else PremiumPlan.FREE }
        set(v) = prefs.putString("premium_debug_plan", v.name)

    fun loadBillingStatus(): BillingStatus = BillingStatus(
        planOf(prefs.getString("billing_plan")),
        prefs.getBool("billing_premium"),
        prefs.getBool("billing_lifetime"),
    )

    fun saveBillingStatus(s: BillingStatus) {
        prefs.putString("billing_plan", s.plan.name)
        prefs.putBool("billing_premium", s.isPremium)
        prefs.putBool("billing_lifetime", s.lifetime)
        debugOverride = false
    }

    fun clearBillingStatus() {
        for (k in listOf("billing_plan", "billing_premium", "billing_lifetime", "premium_debug_plan")) prefs.putString(k, null)
        debugOverride = false
    }

    private fun planOf(name: String?) = PremiumPlan.entries.firstOrNull { it.name == name } ?: PremiumPlan.FREE

    private fun counter(k: String) = if (prefs.getString("daily_day") == today().toString()) prefs.getInt(k) else 0

    private fun bump(k: String) {
        val day = today().toString()
        if (prefs.getString("daily_day") != day) {
            resetDailyLimits()
            prefs.putString("daily_day", day)
        }
        prefs.putInt(k, prefs.getInt(k) + 1)
    }

    val dailyExercisesUsed: Int get() = counter("daily_ex")
    val dailyExercisesRemaining: Int get() = maxOf(0, DAILY_EXERCISES - dailyExercisesUsed)
    val dailyCSharpRunsRemaining: Int get() = maxOf(0, DAILY_CSHARP_RUNS - counter("daily_cs"))

    fun recordExerciseCompleted() = bump("daily_ex")
    fun recordCSharpRun() = bump("daily_cs")

    fun resetDailyLimits() {
        prefs.putInt("daily_ex", 0)
        prefs.putInt("daily_cs", 0)
    }

    companion object {
        /** Free exercises a day; every second one opens the GENERAL paywall on the way. */
        const val DAILY_EXERCISES = 5
        const val DAILY_CSHARP_RUNS = 3
    }
}
