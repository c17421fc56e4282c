/*
 * Plain value types shared by the stores and screens: plan and billing state, paywall reasons, the
 * streak dialog state, leaderboard rows, tutor context and messages, account state, and PDF export
 * data and results.
 */
package org.mibetec.mibetec.data

/**
 * Only FREE is not premium. PremiumStore.plan decides with BillingStatus.isPremium, not with this
 * flag.
 */
enum class PremiumPlan(val isPremium: Boolean) { FREE(false), MONTHLY(true), YEARLY(true), LIFETIME(true) }

/** `BillingStatus()` is a free user. */
data class BillingStatus(
    val plan: PremiumPlan = PremiumPlan.FREE,
    val isPremium: Boolean = false,
    val lifetime: Boolean = false,
)

enum class PaywallReason {
    GENERAL, AFTER_FREE_LESSONS, DAILY_LIMIT, LOCKED_LESSON, LOCKED_BOOK, MOCK_EXAM, MISTAKES,
    LEADERBOARD, GRAD_AI, CLOUD_SYNC, PDF_EXPORT, CSHARP_LIMIT,
}

sealed class StreakModalState {
    object Hub : StreakModalState()
    /**
     * Carries the same three fields as StreakIgnition from StreakStore.recordToday.
     */
    data class Ignited(val previous: Int, val current: Int, val earnedFreeze: Boolean) : StreakModalState()
}

/**
 * LeaderboardStore drops remote rows with isMe set or with the user's id, and on equal sort values
 * it places the isMe row above the others.
 */
data class LeaderboardEntry(
    val id: String,
    val name: String,
    val xp: Int,
    val exercisesDone: Int,
    val streak: Int,
    val bestStreak: Int,
    val isPremium: Boolean,
    val isMe: Boolean = false,
)

enum class LeaderboardSort { XP, STREAK, EXERCISES }

data class GradAiContext(val topic: String? = null, val subjectLabel: String? = null)

data class GradAiMessage(
    val id: String,
    val fromUser: Boolean,
    val text: String,
    val citation: String? = null,
    val fallback: Boolean = false,
)

data class AccountState(
    val isSignedIn: Boolean = false,
    val userDisplay: String? = null,
    val busy: Boolean = false,
    val errorKey: String? = null,
    val lastSyncAt: Long? = null,
)

/** A lesson summary for PDF export; `fileSlug` names the file. */
data class StudySheet(val title: String, val fileSlug: String, val sections: List<Section>) {
    data class Section(val title: String, val lines: List<String>)
}

data class PdfExportResult(val ok: Boolean, val fileName: String? = null, val code: Int = 0)
