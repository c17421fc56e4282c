/*
 * Holds all app-wide UI state as Compose state, so screens recompose when any of it changes. It
 * builds the persistence stores from `platform.prefs` and mirrors their values into fields whose
 * setters are private, so every change goes through a method that writes both the field and the
 * store. Screens call these methods. The methods gate access through `AccessPolicy` and the
 * premium plan, open the paywall or a modal when needed, write to the stores, then bump `tick`.
 * Results from `AccountSync` and `updater` come back through callbacks. The `AccountSync`
 * callbacks write their state inside `Snapshot.withMutableSnapshot`, so related fields change
 * together. `init` installs `progress.onMark`, which ties exercise completion to the streak, the
 * free-tier counters and the paywall.
 */
package org.mibetec.mibetec

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import org.mibetec.mibetec.data.AccessPolicy
import org.mibetec.mibetec.data.AccountState
import org.mibetec.mibetec.data.AccountSync
import org.mibetec.mibetec.data.BillingStatus
import org.mibetec.mibetec.data.ColorMode
import org.mibetec.mibetec.data.Content
import org.mibetec.mibetec.data.GradAiContext
import org.mibetec.mibetec.data.GradAiMessage
import org.mibetec.mibetec.data.GradAiStore
import org.mibetec.mibetec.data.InteractiveVideo
import org.mibetec.mibetec.data.J
import org.mibetec.mibetec.data.LeaderboardEntry
import org.mibetec.mibetec.data.LeaderboardSort
import org.mibetec.mibetec.data.LeaderboardStore
import org.mibetec.mibetec.data.MistakeStore
import org.mibetec.mibetec.data.Palette
import org.mibetec.mibetec.data.PaywallReason
import org.mibetec.mibetec.data.PdfExportResult
import org.mibetec.mibetec.data.PremiumPlan
import org.mibetec.mibetec.data.PremiumStore
import org.mibetec.mibetec.data.ProgressStore
import org.mibetec.mibetec.data.StreakModalState
import org.mibetec.mibetec.data.StreakStore
import org.mibetec.mibetec.data.StudySheet
import org.mibetec.mibetec.data.UiLang
import org.mibetec.mibetec.data.themePalette
import org.mibetec.mibetec.platform.Platform
import org.mibetec.mibetec.platform.UpdateState

/**
 * Single source of truth for app state.
 *
 * `stack.last()` is the active screen; the initial stack is just Subjects.
 * `go()` resets the stack for root routes and pushes detail routes; `back()` pops,
 * and if already at root and not on Subjects, navigates to Subjects.
 *
 * Progress changes bump a Compose-backed tick so screens recompose immediately.
 */
class AppViewModel(val content: Content, val platform: Platform) {

    /**
     * Created first because the mirrored fields below read their initial values from it; its
     * `onMark` hook is set in `init`.
     */
    val progress = ProgressStore(platform.prefs)
    val mistakes = MistakeStore(platform.prefs)
    val premium = PremiumStore(platform.prefs, platform.isDebug)
    val streak = StreakStore(platform.prefs)
    val gradAi = GradAiStore(platform.prefs)
    /**
     * Both are only reached through this class; their callbacks are the sole writers of `update`,
     * `account` and the billing results.
     */
    private val updater = platform.updater
    private val accountSync = AccountSync(platform.prefs, content)

    /**
     * Initial values come from persisted progress; `applyMode`, `applyLang` and the school methods
     * update the field and `progress` together.
     */
    var mode by mutableStateOf(progress.mode); private set
    var lang by mutableStateOf(progress.lang); private set
    var schoolType by mutableStateOf(progress.schoolType); private set
    var schoolConfigured by mutableStateOf(progress.schoolConfigured); private set
    var customSubjects by mutableStateOf(progress.customSubjects); private set
    /** School-type picker modal. */
    var schoolPickerOpen by mutableStateOf(false); private set
    /**
     * Opens on launch only for a fresh install: tutorial not seen, no school configured and no
     * completed exercises.
     */
    var tutorialOpen by mutableStateOf(
        !progress.tutorialSeen && !progress.schoolConfigured && progress.completedIds().isEmpty(),
    ); private set
    /**
     * Public setters: the search UI writes these directly, and `go`, `openPage` and `openTutorial`
     * close search.
     */
    var searchOpen by mutableStateOf(false)
    var searchQuery by mutableStateOf("")
    /**
     * Store data is not Compose state, so reading `tick` is how a screen subscribes to it;
     * `refresh()` increments it after every store write.
     */
    var tick by mutableStateOf(0); private set
    private fun refresh() { tick++ }
    var update by mutableStateOf(UpdateState(currentVersion = platform.versionName)); private set
    var account by mutableStateOf(accountSync.initialState()); private set
    /**
     * Shown when a changelog exists and the build commit is not the one last dismissed. A missing
     * commit on either side counts as unseen. Otherwise the two match when they are equal ignoring
     * case, or when the shorter one has at least 7 characters and is a prefix of the other.
     * Example: commit "a1b2c3d4e5" and seen "A1B2C3D" give n = 7 with a matching prefix, so it
     * stays hidden. Seen "a1b2c" gives n = 5, which fails the length rule, so it shows.
     */
    var showChangelog by mutableStateOf(
        content.changelog.isNotEmpty() &&
            run {
                val commit = platform.commit
                val seen = progress.seenCommit
                if (commit.isNullOrEmpty() || seen.isNullOrEmpty()) true
                else {
                    val n = minOf(commit.length, seen.length)
                    !(commit.equals(seen, ignoreCase = true) ||
                        (n >= 7 && commit.regionMatches(0, seen, 0, n, ignoreCase = true)))
                }
            },
    ); private set
    /**
     * Both start from the last values `PremiumStore` saved; only server results, sign-out and the
     * debug override change them afterwards.
     */
    var premiumPlan by mutableStateOf(premium.plan); private set
    var billingStatus by mutableStateOf(premium.loadBillingStatus()); private set
    var billingBusy by mutableStateOf(false); private set
    /**
     * These two hold translation keys such as "prem_err_network", not display text. Most billing
     * actions clear both before they start.
     */
    var billingErrorKey by mutableStateOf<String?>(null); private set
    var billingMessageKey by mutableStateOf<String?>(null); private set
    /**
     * Set only after the browser actually opened a checkout URL. It enables
     * `reopenPendingCheckout` and makes the next foreground refresh celebrate an unlock.
     */
    var pendingCheckoutUrl by mutableStateOf<String?>(null); private set
    /**
     * Remembers the plan the user asked to buy, so `applyAccountResult` can restart checkout once
     * a sign-in prompted by the paywall completes.
     */
    private var pendingCheckoutPlan by mutableStateOf<PremiumPlan?>(null)
    var paywallNeedsSignIn by mutableStateOf(false); private set
    var paywallReason by mutableStateOf<PaywallReason?>(null); private set
    var premiumCelebrationPlan by mutableStateOf<PremiumPlan?>(null); private set
    /**
     * At most one streak modal at a time; ignition modals are suppressed while a paywall or
     * premium celebration is showing.
     */
    var streakModal by mutableStateOf<StreakModalState?>(null); private set
    var leaderboardOpen by mutableStateOf(false); private set
    var leaderboardSort by mutableStateOf(LeaderboardSort.XP); private set
    var leaderboardLoading by mutableStateOf(false); private set
    var leaderboardLive by mutableStateOf(false); private set
    private val leaderboard = LeaderboardStore(platform.prefs)
    /**
     * Stays null until a live sync returns entries. A later failed sync keeps the last list and
     * only clears `leaderboardLive`.
     */
    private var remoteLeaderboard by mutableStateOf<List<LeaderboardEntry>?>(null)
    var gradAiOpen by mutableStateOf(false); private set
    var gradAiContext by mutableStateOf<GradAiContext?>(null); private set
    var gradAiMessages by mutableStateOf<List<GradAiMessage>>(emptyList()); private set
    var gradAiThinking by mutableStateOf(false); private set
    var gradAiErrorKey by mutableStateOf<String?>(null); private set
    var gradAiLimitReached by mutableStateOf(false); private set
    /** The interactive video shown above the screen; null when none is open. */
    var activeVideo by mutableStateOf<InteractiveVideo?>(null); private set
    /**
     * Feeds message ids "m_1", "m_2" and so on, for both user and reply messages. It is never
     * reset, so ids stay unique across cleared chats.
     */
    private var gradAiMsgSeq = 0
    /**
     * Limits the launch paywall to once per view-model lifetime. It is set in `init` when the
     * tutorial opens, so first-run users never get it.
     */
    private var launchPaywallShown = false

    init {
        if (tutorialOpen) launchPaywallShown = true
        // Runs before any screen reads streak values, so days missed while the app was closed are
        // handled first.
        streak.applyAutoFreezeIfNeeded(premiumPlan.isPremium)
        // The branches below pick at most one follow-up per mark. Free users: the counter is
        // recorded first, then the first matching case wins: last free lesson, then every second
        // daily exercise, then the streak modal. Example: the 4th exercise of the day gives 4 % 2
        // == 0, so the GENERAL paywall opens and that mark's ignition modal is skipped.
        progress.onMark = {
            val ignited = streak.recordToday(premiumPlan.isPremium)
            if (!premiumPlan.isPremium) {
                premium.recordExerciseCompleted()
                when {
                    // `route` is read when the mark happens, so this checks the screen the
                    // exercise was completed on; the lambda never runs during construction, so
                    // `stack` is initialized by then.
                    AccessPolicy.isLastFreeLesson(route) ->
                        openPaywall(PaywallReason.AFTER_FREE_LESSONS)
                    premium.dailyExercisesUsed > 0 && premium.dailyExercisesUsed % 2 == 0 ->
                        openPaywall(PaywallReason.GENERAL)
                    ignited != null && paywallReason == null && premiumCelebrationPlan == null ->
                        streakModal = StreakModalState.Ignited(ignited.previous, ignited.current, ignited.earnedFreeze)
                }
            } else {
                // Premium users never get a paywall here; a completed exercise also pushes
                // progress through a background sync.
                if (ignited != null && paywallReason == null && premiumCelebrationPlan == null) {
                    streakModal = StreakModalState.Ignited(
                        ignited.previous,
                        ignited.current,
                        ignited.earnedFreeze,
                    )
                }
                syncAccount(false)
            }
        }
    }

    /**
     * Never empty: every path that clears it adds a route right away, and `back` only removes
     * entries while more than one remains.
     */
    private val stack = mutableStateListOf<Route>(Route.Subjects)

    /** True when the latest navigation moved forward; false for Back and root switches. */
    var navigatingForward by mutableStateOf(true)
        private set
    val route: Route get() = stack.last()
    val root: Route get() = stack.first()
    /**
     * True even for a single-entry stack whose root is not Subjects, because `back()` then
     * switches the root to Subjects.
     */
    val canGoBack: Boolean get() = stack.size > 1 || root != Route.Subjects
    val palette: Palette get() = themePalette(mode)

    val isPremium: Boolean get() = premiumPlan.isPremium

    /**
     * Returns early while any other overlay is up. The flag is set only when the paywall actually
     * opens, so a blocked call can succeed on a later attempt.
     */
    fun maybeShowLaunchPaywall() {
        if (launchPaywallShown) return
        if (isPremium || showChangelog || tutorialOpen) return
        if (paywallReason != null || premiumCelebrationPlan != null) return
        if (streakModal != null || leaderboardOpen || gradAiOpen || schoolPickerOpen) return
        launchPaywallShown = true
        openPaywall(PaywallReason.GENERAL)
    }

    /**
     * Closes every other overlay first so the tutorial is the only one visible; the paywall and
     * changelog are left as they are.
     */
    fun openTutorial() {
        streakModal = null
        leaderboardOpen = false
        gradAiOpen = false
        schoolPickerOpen = false
        searchOpen = false
        tutorialOpen = true
    }

    /**
     * Persists `tutorialSeen`, so the launch condition for `tutorialOpen` stays false from then
     * on.
     */
    fun completeTutorial() {
        progress.tutorialSeen = true
        tutorialOpen = false
    }

    fun dismissTutorial(markSeen: Boolean) {
        if (markSeen) progress.tutorialSeen = true
        tutorialOpen = false
    }

    /** Subject keys (`icon`) of the active schedule. */
    fun activeSubjectKeys(): Set<String> {
        val all = content.subjects.map { it.str("icon") }.filter { it.isNotEmpty() }.toSet()
        if (all.isEmpty()) return emptySet()
        if (schoolType == "custom") {
            val sel = customSubjects.filter { it in all }.toSet()
            return if (sel.isEmpty()) all else sel
        }
        content.schoolType(schoolType)?.let { sc ->
            val subj = sc.strs("subjects").filter { it in all }.toSet()
            if (subj.isNotEmpty()) return subj
        }
        return all
    }

    /** Subjects filtered for the active schedule. */
    fun activeSubjects(): List<J> {
        val act = activeSubjectKeys()
        // Keeps the order of `content.subjects`, not the order of the key set.
        return content.subjects.filter { it.str("icon") in act }
    }

    /**
     * "custom" has its own name; an unknown or missing school type falls back to the "all" title.
     */
    fun schoolDisplayName(): String {
        if (schoolType == "custom") return tr("school_custom_name")
        return content.schoolType(schoolType)?.let { tr(it.str("titleKey")) }
            ?: tr("school_type_all")
    }

    /** Icon key for the school type: "gear" for custom schedules, "squares" when unknown or empty. */
    fun schoolIconKey(): String {
        if (schoolType == "custom") return "gear"
        return content.schoolType(schoolType)?.str("icon")
            ?.takeIf { it.isNotEmpty() } ?: "squares"
    }

    fun openSchoolPicker() { schoolPickerOpen = true }

    fun closeSchoolPicker() { schoolPickerOpen = false }

    /**
     * Normalizes the id: "custom" stays, a known type takes the id stored in content, anything
     * else becomes "all". Leaving custom clears the saved subject set. The cloud profile is
     * written only while signed in, then `refresh()` updates screens that filter by schedule.
     */
    fun selectSchoolType(id: String) {
        val normalized = if (id == "custom") "custom"
            else content.schoolType(id)?.str("id") ?: "all"
        schoolType = normalized
        if (normalized != "custom") {
            customSubjects = emptySet()
            progress.customSubjects = emptySet()
        }
        schoolConfigured = true
        progress.schoolType = normalized
        progress.schoolConfigured = true
        if (account.isSignedIn) {
            accountSync.saveSchoolProfileIfSignedIn(normalized, customSubjects)
        }
        refresh()
    }

    /**
     * Starts from the current active set, so the first toggle on a school type turns it into a
     * custom copy. Removing the last remaining subject is refused.
     */
    fun toggleSubjectInSchedule(icon: String) {
        val all = content.subjects.map { it.str("icon") }.filter { it.isNotEmpty() }.toSet()
        if (icon !in all) return
        val next = LinkedHashSet(activeSubjectKeys())
        if (icon in next) {
            if (next.size <= 1) return
            next.remove(icon)
        } else next.add(icon)
        // A selection covering every subject is stored as "all". Example: all {a, b, c}, custom
        // {a, b}, toggling c gives {a, b, c}, so the type becomes "all" with an empty custom set.
        if (next.toSet() == all) {
            schoolType = "all"
            customSubjects = emptySet()
        } else {
            schoolType = "custom"
            customSubjects = next
        }
        schoolConfigured = true
        progress.schoolType = schoolType
        progress.customSubjects = customSubjects
        progress.schoolConfigured = true
        if (account.isSignedIn) {
            accountSync.saveSchoolProfileIfSignedIn(schoolType, customSubjects)
        }
        refresh()
    }

    /**
     * Keeps the current schedule and only marks setup as done, locally and in the cloud profile.
     */
    fun dismissSchoolSetup() {
        schoolConfigured = true
        progress.schoolConfigured = true
        if (account.isSignedIn) {
            accountSync.saveSchoolProfileIfSignedIn(schoolType, customSubjects)
        }
    }

    /**
     * A type stored in the cloud overrides local settings. When the cloud has none and the user
     * has configured a school locally, the local profile is uploaded instead.
     */
    private fun syncSchoolProfileFromCloud() {
        if (!account.isSignedIn) return
        accountSync.fetchSchoolProfileIfSignedIn { type, custom ->
            if (type.isNullOrBlank()) {
                if (schoolConfigured) {
                    accountSync.saveSchoolProfileIfSignedIn(schoolType, customSubjects)
                }
            } else {
                // All schedule fields change in one snapshot, so no recomposition sees a new type
                // with the old subject set.
                Snapshot.withMutableSnapshot {
                    schoolType = type
                    customSubjects = custom ?: emptySet()
                    schoolConfigured = true
                    progress.schoolType = type
                    progress.customSubjects = customSubjects
                    progress.schoolConfigured = true
                    refresh()
                }
            }
        }
    }

    /** True when a free user would hit the paywall for this route. */
    fun isRouteLocked(r: Route): Boolean =
        !isPremium && AccessPolicy.lockReasonFor(r) != null

    /**
     * Both resolve against the current `lang`, so text follows a language switch on the next
     * recomposition.
     */
    fun tr(key: String?): String = content.tr(key, lang)
    fun fmt(key: String, vararg args: Any): String = content.fmt(key, lang, *args)

    /**
     * Replaces any celebration and old billing messages, so the paywall opens clean; pending
     * checkout state is kept so it can be resumed.
     */
    fun openPaywall(reason: PaywallReason) {
        premiumCelebrationPlan = null
        billingErrorKey = null
        billingMessageKey = null
        paywallNeedsSignIn = false
        paywallReason = reason
    }

    /**
     * Closing also drops any pending checkout, so a later foreground refresh will not celebrate on
     * its behalf.
     */
    fun closePaywall() {
        paywallReason = null
        paywallNeedsSignIn = false
        pendingCheckoutUrl = null
        pendingCheckoutPlan = null
        billingErrorKey = null
        billingMessageKey = null
    }

    fun dismissPremiumCelebration() {
        premiumCelebrationPlan = null
    }

    /** Starts checkout for a premium plan; asks for sign-in first when signed out. */
    fun startCheckout(plan: PremiumPlan) {
        // Only premium plans can be bought; FREE is ignored.
        if (!plan.isPremium) return
        billingErrorKey = null
        billingMessageKey = null
        // Signed out: the plan is remembered and the paywall asks for sign-in;
        // `applyAccountResult` restarts checkout after sign-in.
        if (!account.isSignedIn) {
            pendingCheckoutPlan = plan
            paywallNeedsSignIn = true
            return
        }
        paywallNeedsSignIn = false
        pendingCheckoutPlan = plan
        billingBusy = true
        accountSync.createCheckoutSession(plan, lang) { res ->
            Snapshot.withMutableSnapshot {
                billingBusy = false
                when {
                    // The server reports an existing subscription: it is managed in the portal, or
                    // the status is refreshed with a celebration.
                    res.alreadyPremium -> {
                        pendingCheckoutPlan = null
                        if (res.usePortal) openBillingPortal()
                        else refreshBillingStatus(interactive = true, celebrateIfUnlocked = true)
                    }
                    res.url.isNullOrBlank() -> {
                        // No URL: the server's error key is shown, with a network error as the
                        // default.
                        billingErrorKey = res.errorKey ?: "prem_err_network"
                    }
                    // The URL is kept only if the browser opened; the unlock itself arrives later
                    // through a billing refresh.
                    platform.openExternalUrl(res.url) -> {
                        pendingCheckoutUrl = res.url
                    }
                    else -> billingErrorKey = "prem_err_browser"
                }
            }
        }
    }

    /**
     * Does nothing without a pending URL; a browser that fails to open shows the same error as in
     * `startCheckout`.
     */
    fun reopenPendingCheckout() {
        val url = pendingCheckoutUrl ?: return
        billingErrorKey = null
        if (!platform.openExternalUrl(url)) billingErrorKey = "prem_err_browser"
    }

    fun cancelPendingCheckout() {
        pendingCheckoutUrl = null
        pendingCheckoutPlan = null
        paywallNeedsSignIn = false
        billingErrorKey = null
        billingMessageKey = null
    }

    /**
     * Signed-out users get an auth error instead of a request. On success no state changes besides
     * `billingBusy`, because the portal runs in the browser.
     */
    fun openBillingPortal() {
        billingErrorKey = null
        billingMessageKey = null
        if (!account.isSignedIn) {
            billingErrorKey = "prem_err_auth"
            return
        }
        billingBusy = true
        accountSync.createPortalSession(lang) { res ->
            Snapshot.withMutableSnapshot {
                billingBusy = false
                when {
                    res.url.isNullOrBlank() -> billingErrorKey = res.errorKey ?: "prem_err_network"
                    !platform.openExternalUrl(res.url) -> billingErrorKey = "prem_err_browser"
                }
            }
        }
    }

    /**
     * `interactive` decides visibility. Background calls never touch busy, error or message state,
     * and they skip while signed out. Interactive calls ask for sign-in inside an open paywall, or
     * show a restore hint otherwise.
     */
    fun refreshBillingStatus(interactive: Boolean, celebrateIfUnlocked: Boolean = false) {
        if (interactive) {
            billingErrorKey = null
            billingMessageKey = null
        }
        if (!account.isSignedIn) {
            if (interactive) {
                if (paywallReason != null) paywallNeedsSignIn = true
                else billingMessageKey = "prem_restore_signin"
            }
            return
        }
        if (interactive) billingBusy = true
        accountSync.fetchBillingStatusIfSignedIn { status ->
            Snapshot.withMutableSnapshot {
                if (interactive) billingBusy = false
                when {
                    status == null -> if (interactive) billingErrorKey = "prem_err_network"
                    else -> {
                        // `forceOverrideDebug` follows `interactive`, so a manual restore replaces
                        // a debug plan but a background refresh does not.
                        applyServerBillingStatus(status, celebrateIfUnlocked, forceOverrideDebug = interactive)
                        // A manual restore that finds no subscription says so; a background
                        // refresh stays silent.
                        if (interactive && !status.isPremium) {
                            billingMessageKey = "prem_restore_none"
                        }
                    }
                }
            }
        }
    }

    /**
     * If a checkout URL was opened, the refresh asks for a celebration, so returning from a
     * payment page shows the unlock.
     */
    fun onAppForegrounded() {
        if (!account.isSignedIn) return
        refreshBillingStatus(
            interactive = false,
            celebrateIfUnlocked = pendingCheckoutUrl != null,
        )
    }

    /** Applies the billing status confirmed by the server. */
    private fun applyServerBillingStatus(
        status: BillingStatus,
        celebrateIfUnlocked: Boolean,
        forceOverrideDebug: Boolean,
    ) {
        // In debug builds with a local override, a background non-premium answer is ignored; a
        // premium answer or an interactive refresh still applies.
        if (platform.isDebug && premium.debugOverride && !forceOverrideDebug && !status.isPremium) {
            return
        }
        // Both are read before any state changes, because the celebration rule below depends on
        // the state before this update.
        val wasPremium = premiumPlan.isPremium
        val hadPendingCheckout = pendingCheckoutUrl != null || pendingCheckoutPlan != null
        premium.saveBillingStatus(status)
        billingStatus = status
        val nextPlan = if (status.isPremium) status.plan else PremiumPlan.FREE
        premiumPlan = nextPlan
        // Keeps the stored freeze limit in line with the new plan before screens read the streak.
        streak.syncFreezeCap(nextPlan.isPremium)
        if (nextPlan.isPremium) {
            billingErrorKey = null
            billingMessageKey = null
            paywallNeedsSignIn = false
            pendingCheckoutUrl = null
            pendingCheckoutPlan = null
            // The celebration replaces the paywall when the user becomes premium, when the caller
            // asked for it, or when a checkout was pending. A refresh that only confirms an
            // existing plan stays quiet.
            if (!wasPremium || celebrateIfUnlocked || hadPendingCheckout) {
                paywallReason = null
                premiumCelebrationPlan = nextPlan
            }
            // A newly premium user starts cloud sync right away in background mode.
            if (!wasPremium) syncAccount(interactive = false)
        } else if (!nextPlan.isPremium &&
            (premium.dailyExercisesRemaining <= 0 || premium.dailyCSharpRunsRemaining <= 0)
        ) {
            premium.resetDailyLimits()
        }
        refresh()
    }

    /** Opens the streak overview. */
    fun openStreakHub() {
        streak.applyAutoFreezeIfNeeded(premiumPlan.isPremium)
        streakModal = StreakModalState.Hub
    }

    fun dismissStreakModal() {
        streakModal = null
    }

    /**
     * XP comes from the completed count and best streak via `LeaderboardStore.xpFor`. The name
     * comes from `leaderboard.resolvedName`, with a translated default as fallback.
     */
    fun localLeaderboardEntry(): LeaderboardEntry {
        val exercisesDone = progress.completedIds().size
        val streakDays = streak.currentStreak
        val bestStreak = streak.bestStreak
        return LeaderboardEntry(
            id = "local_user",
            name = leaderboard.resolvedName(account.userDisplay, tr("lb_default_you")),
            xp = LeaderboardStore.xpFor(exercisesDone, bestStreak),
            exercisesDone = exercisesDone,
            streak = streakDays,
            bestStreak = bestStreak,
            isPremium = premiumPlan.isPremium,
            isMe = true,
        )
    }

    fun leaderboardEntries(): List<LeaderboardEntry> {
        val me = localLeaderboardEntry()
        val remote = remoteLeaderboard
        // Live data is merged with the local entry; without it, `practiceEntries` builds the list
        // around the local entry.
        return if (!remote.isNullOrEmpty()) {
            leaderboard.mergeRemote(remote, me, leaderboardSort)
        } else {
            leaderboard.practiceEntries(me, leaderboardSort)
        }
    }

    /**
     * Free users get the LEADERBOARD paywall instead. Any streak modal is closed first so the two
     * never stack.
     */
    fun openLeaderboard() {
        streakModal = null
        if (!premiumPlan.isPremium) {
            openPaywall(PaywallReason.LEADERBOARD)
            return
        }
        leaderboardOpen = true
        refreshLeaderboard()
    }

    fun closeLeaderboard() {
        leaderboardOpen = false
    }

    fun selectLeaderboardSort(sort: LeaderboardSort) {
        leaderboardSort = sort
    }

    /**
     * The nickname is saved locally, screens redraw, then the new name is pushed in a sync.
     */
    fun updateLeaderboardNickname(name: String) {
        leaderboard.nickname = name
        refresh()
        refreshLeaderboard()
    }

    /**
     * Local stats are uploaded with each sync. An empty or non-live answer keeps the previous
     * remote list and only clears `leaderboardLive`.
     */
    fun refreshLeaderboard() {
        val me = localLeaderboardEntry()
        leaderboardLoading = true
        accountSync.syncLeaderboard(
            displayName = me.name,
            exercisesDone = me.exercisesDone,
            streak = me.streak,
            bestStreak = me.bestStreak,
            isPremium = me.isPremium,
        ) { entries, live ->
            Snapshot.withMutableSnapshot {
                leaderboardLoading = false
                if (live && !entries.isNullOrEmpty()) {
                    remoteLeaderboard = entries
                    leaderboardLive = true
                } else {
                    leaderboardLive = false
                }
            }
        }
    }

    /**
     * Free users get the GRAD_AI paywall. A new context starts a fresh chat. Opening without
     * context drops the old context only when no messages depend on it. A non-blank `autoPrompt`
     * is sent at once.
     */
    fun openGradAi(context: GradAiContext? = null, autoPrompt: String? = null) {
        streakModal = null
        leaderboardOpen = false
        if (!premiumPlan.isPremium) {
            openPaywall(PaywallReason.GRAD_AI)
            return
        }
        if (context != null && context != gradAiContext) {
            gradAiContext = context
            gradAiMessages = emptyList()
        } else if (context == null && gradAiContext != null && gradAiMessages.isEmpty()) {
            gradAiContext = null
        }
        gradAiLimitReached = false
        gradAiErrorKey = null
        gradAiOpen = true
        if (!autoPrompt.isNullOrBlank()) {
            sendGradAiMessage(autoPrompt)
        }
    }

    fun closeGradAi() {
        gradAiOpen = false
    }

    fun openVideo(video: InteractiveVideo) { activeVideo = video }

    fun closeVideo() { activeVideo = null }

    /**
     * Clears the chat but not `gradAiMsgSeq`, so new ids do not repeat old ones.
     */
    fun clearGradAiChat() {
        gradAiMessages = emptyList()
        gradAiContext = null
        gradAiLimitReached = false
        gradAiErrorKey = null
    }

    fun sendGradAiMessage(rawText: String) {
        val text = rawText.trim()
        // `gradAiThinking` allows only one request at a time. That is why the reply handler can
        // treat the last message as this request's user message.
        if (text.isEmpty() || gradAiThinking) return
        // Over the local quota: free users are sent to the paywall with the chat closed; premium
        // users see the limit notice.
        if (!gradAi.canSend(premiumPlan.isPremium)) {
            if (!premiumPlan.isPremium) {
                gradAiOpen = false
                openPaywall(PaywallReason.GRAD_AI)
            } else {
                gradAiLimitReached = true
            }
            return
        }
        gradAiLimitReached = false
        gradAiErrorKey = null
        gradAiMsgSeq++
        val user = GradAiMessage(id = "m_$gradAiMsgSeq", fromUser = true, text = text)
        // The user message is added before the request is sent and is removed again if the request
        // fails.
        val nextHistory = gradAiMessages + user
        gradAiMessages = nextHistory
        gradAiThinking = true
        // Context, language and plan are captured at send time, so a change during the request
        // does not affect the request or the citation.
        val ctx = gradAiContext
        val reqLang = lang
        val reqPremium = premiumPlan.isPremium
        accountSync.askGradAi(
            messages = nextHistory,
            context = ctx,
            lang = reqLang,
            isPremium = reqPremium,
        ) { reply ->
            Snapshot.withMutableSnapshot {
                gradAiThinking = false
                // The server's counts update the local quota only when both values are present.
                if (reply.remaining != null && reply.limit != null) {
                    gradAi.syncServerRemaining(reply.remaining, reply.limit)
                }
                when {
                    reply.quotaExceeded -> {
                        // On quota or error the user message is removed, so the history holds only
                        // exchanges that got an answer.
                        gradAiMessages = gradAiMessages.dropLast(1)
                        if (!premiumPlan.isPremium) {
                            gradAiOpen = false
                            openPaywall(PaywallReason.GRAD_AI)
                        } else {
                            gradAiLimitReached = true
                        }
                        refresh()
                    }
                    reply.errorKey != null || reply.reply.isNullOrBlank() -> {
                        gradAiMessages = gradAiMessages.dropLast(1)
                        gradAiErrorKey = reply.errorKey ?: "gradai_err_network"
                        refresh()
                    }
                    else -> {
                        // The reply cites the context topic, or the subject label when there is no
                        // topic; it is null without a context.
                        gradAiMsgSeq++
                        gradAiMessages = gradAiMessages + GradAiMessage(
                            id = "m_$gradAiMsgSeq",
                            fromUser = false,
                            text = reply.reply!!,
                            citation = ctx?.topic ?: ctx?.subjectLabel,
                            fallback = true,
                        )
                        refresh()
                    }
                }
            }
        }
    }

    /** Debug builds only: overrides the premium plan locally. */
    fun applyPremiumPlan(plan: PremiumPlan) {
        if (!platform.isDebug) return
        val wasPremium = premiumPlan.isPremium
        val previousPaywall = paywallReason
        premium.debugOverride = true
        premium.plan = plan
        premiumPlan = plan
        billingStatus = billingStatus.copy(
            plan = plan,
            isPremium = plan.isPremium,
            lifetime = plan == PremiumPlan.LIFETIME,
        )
        streak.syncFreezeCap(plan.isPremium)
        if (!plan.isPremium &&
            (premium.dailyExercisesRemaining <= 0 || premium.dailyCSharpRunsRemaining <= 0)
        ) {
            premium.resetDailyLimits()
        }
        paywallReason = null
        premiumCelebrationPlan = if (plan.isPremium && (!wasPremium || previousPaywall != null)) {
            plan
        } else {
            null
        }
        refresh()
    }

    /**
     * Premium users skip every check. Free users get the route's lock reason as the paywall reason
     * first; exercise routes then also need daily quota left. Example: with 0 exercises remaining,
     * an exercise route opens DAILY_LIMIT and navigation stops.
     */
    private fun checkRouteAccess(r: Route): Boolean {
        if (isPremium) return true
        AccessPolicy.lockReasonFor(r)?.let { reason ->
            openPaywall(reason)
            return false
        }
        if (AccessPolicy.isExerciseRoute(r) && premium.dailyExercisesRemaining <= 0) {
            openPaywall(PaywallReason.DAILY_LIMIT)
            return false
        }
        return true
    }

    /**
     * Returns whether a run may start. Each allowed free run is counted right away; at zero
     * remaining the CSHARP_LIMIT paywall opens.
     */
    fun tryConsumeCSharpRun(): Boolean {
        if (isPremium) return true
        if (premium.dailyCSharpRunsRemaining <= 0) {
            openPaywall(PaywallReason.CSHARP_LIMIT)
            return false
        }
        premium.recordCSharpRun()
        refresh()
        return true
    }

    /** Root routes reset the stack; detail routes are pushed. */
    fun go(r: Route) {
        // Access is checked before any stack change, so a blocked route leaves navigation and
        // search untouched.
        if (!checkRouteAccess(r)) return
        searchOpen = false
        // Search closes even when the target is already on screen.
        if (stack.last() == r) return
        if (r.isRoot) {
            // Root switch resets the stack and counts as backward navigation.
            navigatingForward = false
            // Welcome is never a stack root here; it leads to Subjects.
            val target = if (r == Route.Welcome) Route.Subjects else r
            stack.clear(); stack.add(target)
            return
        }
        navigatingForward = true
        // Outside the Subjects root, rebuild the stack as the route's own path.
        if (root != Route.Subjects) {
            // Example: with stack [Subjects, X], going to Y gives [Subjects, X, Y]. With another
            // root, the stack becomes `Y.stack()` instead.
            stack.clear(); stack.addAll(r.stack()); return
        }
        stack.add(r)
    }
    /** Navigates to the route named by `page`. */
    fun goPage(page: String?) {
        // A null page or an unknown page name does nothing.
        val r = page?.let { routeFromPage(it) } ?: return
        go(r)
    }
    /** Resetuje navigačný stack na cestu k danej stránke. */
    fun openPage(page: String) {
        // Unlike `go`, this always rebuilds the stack and always animates forward, root pages
        // included.
        val r = routeFromPage(page) ?: return
        if (!checkRouteAccess(r)) return
        searchOpen = false
        navigatingForward = true
        stack.clear()
        stack.addAll(r.stack())
    }
    /** Replace the current screen. */
    fun replace(r: Route) {
        if (!checkRouteAccess(r)) return
        navigatingForward = true
        // The root entry is never replaced. Example: [Subjects] with replace(X) gives [Subjects,
        // X].
        if (stack.size > 1) stack.removeAt(stack.lastIndex)
        stack.add(r)
    }
    /**
     * Popping needs no access check. At a non-Subjects root, `go(Route.Subjects)` takes the root
     * branch and keeps the backward direction.
     */
    fun back() {
        navigatingForward = false
        if (stack.size > 1) stack.removeAt(stack.lastIndex)
        else if (root != Route.Subjects) go(Route.Subjects)
    }

    /**
     * Each updates the Compose field for immediate recomposition and persists the choice.
     */
    fun applyMode(m: ColorMode) { mode = m; progress.mode = m }
    fun applyLang(l: UiLang) { lang = l; progress.lang = l }

    /**
     * Each mark writes to the progress store, then bumps `tick` so counters and checkmarks redraw.
     */
    fun markGerman(unit: Int, ex: Int) { progress.markGerman(unit, ex); refresh() }
    fun markVocab(unit: Int) { progress.markVocab(unit); refresh() }
    fun markNet(id: Int) { progress.markNet(id); refresh() }
    fun markHw(id: Int) { progress.markHw(id); refresh() }
    fun markOn(id: Int) { progress.markOn(id); refresh() }
    fun markOn2(id: Int) { progress.markOn2(id); refresh() }
    fun markOn3(id: Int) { progress.markOn3(id); refresh() }
    fun markOn4(id: Int) { progress.markOn4(id); refresh() }
    fun markEn(year: Int, id: Int) { progress.markEn(year, id); refresh() }
    fun markDe(year: Int, id: Int) { progress.markDe(year, id); refresh() }
    fun markCourse(course: String, id: Int) { progress.markCourse(course, id); refresh() }
    fun markLit(id: Int) { progress.markLit(id); refresh() }
    fun markLit2(id: Int) { progress.markLit2(id); refresh() }
    fun markLit3(id: Int) { progress.markLit3(id); refresh() }
    fun markLit4(id: Int) { progress.markLit4(id); refresh() }
    fun markChem(id: Int) { progress.markChem(id); refresh() }
    fun markBio(id: Int) { progress.markBio(id); refresh() }
    fun markFyz(id: Int) { progress.markFyz(id); refresh() }
    fun markFyz2(id: Int) { progress.markFyz2(id); refresh() }
    fun markFyz3(id: Int) { progress.markFyz3(id); refresh() }
    fun markMat0(id: Int) { progress.markMat0(id); refresh() }
    fun markMat(id: Int) { progress.markMat(id); refresh() }
    fun markMat2(id: Int) { progress.markMat2(id); refresh() }
    fun markMat3(id: Int) { progress.markMat3(id); refresh() }
    fun markMat4(id: Int) { progress.markMat4(id); refresh() }
    fun markFyz4(id: Int) { progress.markFyz4(id); refresh() }
    fun markTg(id: Int) { progress.markTg(id); refresh() }
    fun markTg2(id: Int) { progress.markTg2(id); refresh() }
    fun markTg3(id: Int) { progress.markTg3(id); refresh() }
    fun markTg4(id: Int) { progress.markTg4(id); refresh() }
    fun markPg(id: Int) { progress.markPg(id); refresh() }
    fun markPg2(id: Int) { progress.markPg2(id); refresh() }
    fun markPg3(id: Int) { progress.markPg3(id); refresh() }
    fun markPg4(id: Int) { progress.markPg4(id); refresh() }
    fun markSw(id: Int) { progress.markSw(id); refresh() }
    fun markSw2(id: Int) { progress.markSw2(id); refresh() }
    fun markSw3(id: Int) { progress.markSw3(id); refresh() }
    fun markSw4(id: Int) { progress.markSw4(id); refresh() }
    fun markCs(id: Int) { progress.markCs(id); refresh() }
    fun markCs2(id: Int) { progress.markCs2(id); refresh() }
    fun markCs3(id: Int) { progress.markCs3(id); refresh() }
    fun markCs4(id: Int) { progress.markCs4(id); refresh() }
    fun markMluv(n: Int) { progress.markMluv(n); refresh() }
    fun markBookQuiz(id: String) { progress.markBookQuiz(id); refresh() }
    fun markBookPlot(id: String) { progress.markBookPlot(id); refresh() }

    /**
     * Update progress arrives through the callback, which replaces `update` each time.
     */
    fun checkUpdate(interactive: Boolean) = updater.check(interactive) { update = it }
    fun installUpdate() = updater.install { update = it }

    // ── Účet / cloudová synchronizácia ────────────────────────────────────────
    fun signInWithOAuth(provider: String, url: String, key: String) =
        accountSync.signInWithOAuth(
            provider, platform,
            tr("account_browser_done_title"), tr("account_browser_done_body"),
            url, key, premiumPlan.isPremium, progress.completedIds(),
        ) { state, merged, serverBilling -> applyAccountResult(state, merged, serverBilling) }

    /** Zruší prebiehajúce OAuth prihlásenie. */
    fun cancelAccountAuth() {
        // The cancelled state is written in a snapshot, like other account results.
        accountSync.cancelAuth(platform) { state ->
            Snapshot.withMutableSnapshot { account = state }
        }
    }

    /** Odhlásenie účtu; lokálny pokrok zostáva na zariadení. */
    fun signOutAccount() = accountSync.signOut { state ->
        Snapshot.withMutableSnapshot {
            // Checkout and billing prompts belong to the signed-out account, so they are cleared
            // with it.
            account = state
            pendingCheckoutUrl = null
            pendingCheckoutPlan = null
            paywallNeedsSignIn = false
            billingErrorKey = null
            billingMessageKey = null
            // A debug override keeps its local plan; otherwise billing returns to FREE and the
            // freeze cap is lowered to match.
            if (!platform.isDebug || !premium.debugOverride) {
                premium.clearBillingStatus()
                billingStatus = BillingStatus()
                premiumPlan = PremiumPlan.FREE
                streak.syncFreezeCap(false)
            }
            refresh()
        }
    }

    /**
     * Background calls first pull the school profile. Free users: an interactive call opens the
     * CLOUD_SYNC paywall, and a background call only re-checks billing so a purchase made
     * elsewhere unlocks.
     */
    fun syncAccount(interactive: Boolean) {
        if (!interactive && account.isSignedIn) syncSchoolProfileFromCloud()
        if (!premiumPlan.isPremium) {
            if (interactive) {
                openPaywall(PaywallReason.CLOUD_SYNC)
                return
            }
            if (account.isSignedIn) refreshBillingStatus(interactive = false)
            return
        }
        // Premium users sync completed ids. Background calls need a signed-in account and refresh
        // billing first.
        if (!interactive && !account.isSignedIn) return
        if (!interactive && account.isSignedIn) refreshBillingStatus(interactive = false)
        accountSync.sync(progress.completedIds(), interactive) { state, merged ->
            applyAccountResult(state, merged, null)
        }
    }

    private fun applyAccountResult(state: AccountState, merged: Set<String>?, serverBilling: BillingStatus?) {
        // Merging runs before the snapshot, and screens redraw only when the merge reports a
        // change.
        val changed = merged != null && progress.mergeCompletedIds(merged)
        var resumeCheckout: PremiumPlan? = null
        val wasSignedIn = account.isSignedIn
        Snapshot.withMutableSnapshot {
            account = state
            serverBilling?.let { billing ->
                val celebrate = paywallReason != null || pendingCheckoutPlan != null
                applyServerBillingStatus(billing, celebrate, forceOverrideDebug = false)
            }
            // When sign-in was requested by the paywall, the pending plan is resumed only if the
            // user is still not premium; otherwise it is dropped.
            if (state.isSignedIn && paywallNeedsSignIn) {
                paywallNeedsSignIn = false
                if (!premiumPlan.isPremium && pendingCheckoutPlan != null) {
                    resumeCheckout = pendingCheckoutPlan
                } else {
                    pendingCheckoutPlan = null
                }
            }
            if (changed) refresh()
        }
        // Runs only on the switch from signed out to signed in, so later syncs do not pull the
        // profile again here.
        if (state.isSignedIn && !wasSignedIn) syncSchoolProfileFromCloud()
        // Called after the snapshot is applied, so `startCheckout` sees the signed-in account and
        // does not ask for sign-in again.
        resumeCheckout?.let { startCheckout(it) }
    }

    /** Po zatvorení sa changelog pre aktuálny commit už nezobrazí. */
    fun dismissChangelog() {
        // The stored commit is what `showChangelog` compares against on the next launch.
        progress.seenCommit = platform.commit
        showChangelog = false
    }

    /**
     * Writes to the mistake store, then refreshes so the mistakes list redraws.
     */
    fun recordMistake(subjectKey: String, topic: String, prompt: String, options: List<String>, correct: Int, answer: String, expl: String) {
        mistakes.record(subjectKey, topic, prompt, options, correct, answer, expl)
        refresh()
    }
    /** Zaznamená streak bez completion pointu / paywall counteru. */
    fun recordStreakActivity() {
        // Uses the same ignition rule as `onMark`: no streak modal over a paywall or a
        // celebration.
        val ignited = streak.recordToday(premiumPlan.isPremium)
        if (ignited != null && paywallReason == null && premiumCelebrationPlan == null) {
            streakModal = StreakModalState.Ignited(
                ignited.previous,
                ignited.current,
                ignited.earnedFreeze,
            )
        }
        refresh()
    }

    /** "Vyriešené" — odstráni chybu zo zoznamu. */
    fun resolveMistake(id: String) {
        // Resolving a mistake counts as study activity for the streak before the entry is removed.
        val ignited = streak.recordToday(premiumPlan.isPremium)
        if (ignited != null && paywallReason == null && premiumCelebrationPlan == null) {
            streakModal = StreakModalState.Ignited(
                ignited.previous,
                ignited.current,
                ignited.earnedFreeze,
            )
        }
        mistakes.resolve(id)
        refresh()
    }

    /** Automaticky odstráni zopakovanú správnu odpoveď z Opakovania chýb. */
    fun resolveMistakeByPrompt(subjectKey: String, prompt: String) {
        // The id comes from subject key and prompt, matching the id used when it was recorded; the
        // refresh happens only if an entry was removed.
        if (mistakes.resolve(MistakeStore.mistakeId(subjectKey, prompt))) refresh()
    }
    fun clearMistakes() { mistakes.clear(); refresh() }

    /** PDF cheat‑sheet export (Pro feature). */
    fun exportPdf(sheet: StudySheet, cb: (PdfExportResult) -> Unit) {
        // Free users get the PDF_EXPORT paywall, and `cb` is never called for that request.
        if (!premiumPlan.isPremium) {
            openPaywall(PaywallReason.PDF_EXPORT)
            return
        }
        platform.exportPdf(sheet, cb)
    }

}
