/*
 * Talks HTTP to the backend at `content.supabaseUrl` (stubs/backend.py stands in for it here):
 * sign-in through the platform's loopback redirect, cloud progress, school profile, billing,
 * leaderboard and tutor. The session lives in prefs. Requests run on daemon threads and every
 * callback is posted to the Swing event thread.
 */
package org.mibetec.mibetec.data

import java.net.HttpURLConnection
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import javax.swing.SwingUtilities
import org.json.JSONArray
import org.json.JSONObject
import org.mibetec.mibetec.platform.Platform
import org.mibetec.mibetec.platform.Prefs

/**
 * Filled by createCheckoutSession. Either errorKey is set, or url, alreadyPremium and usePortal
 * come from the server's url, already_premium and use_portal fields.
 */
data class CheckoutResult(val url: String? = null, val errorKey: String? = null,
    val alreadyPremium: Boolean = false, val usePortal: Boolean = false)
data class PortalResult(val url: String? = null, val errorKey: String? = null)
/**
 * remaining and limit stay null when the server's body lacks those fields, instead of reading as
 * 0.
 */
data class GradAiReply(val reply: String? = null, val errorKey: String? = null,
    val quotaExceeded: Boolean = false, val remaining: Int? = null, val limit: Int? = null)

/**
 * Public methods read prefs at once on the caller's thread, through session() or initialState().
 * Prefs writes happen either there or in bg callbacks, which run on the Swing event thread, so the
 * work lambdas on bg threads never touch prefs.
 */
class AccountSync(private val prefs: Prefs, private val content: Content) {

    /** HTTP status (-1 when the backend was not reached) and the JSON body, if any. */
    private class Resp(val code: Int, val body: JSONObject?) { val ok get() = code in 200..299 }

    /** Read on the calling thread, so worker threads never touch prefs. */
    private class Session(val root: String, val token: String?, val key: String?)

    /**
     * A non-null errorKey means sign-in failed and the other fields are unset. sync is null when
     * neither the local plan nor the server plan is paid.
     */
    private class SignIn(val errorKey: String?, val token: String? = null, val user: JSONObject? = null,
        val billing: BillingStatus? = null, val sync: Resp? = null)

    private fun session() = Session(content.supabaseUrl.trim().trimEnd('/'),
        prefs.getString(K_TOKEN), prefs.getString(K_KEY))

    /**
     * Rebuilt from prefs on each call. Signed in means a token is stored. A stored sync time of 0,
     * which clearSession writes, becomes null.
     */
    fun initialState() = AccountState(
        isSignedIn = prefs.getString(K_TOKEN) != null,
        userDisplay = prefs.getString(K_USER),
        lastSyncAt = prefs.getLong(K_SYNC).takeIf { it > 0 },
    )

    /**
     * Reports a busy state at once, then the result once the browser has come back. Billing is
     * fetched right after sign-in; progress is merged when the local or the server plan is paid.
     */
    fun signInWithOAuth(
        provider: String, platform: Platform, doneTitle: String, doneBody: String,
        url: String, key: String, isPremium: Boolean, completedIds: Set<String>,
        cb: (AccountState, Set<String>?, BillingStatus?) -> Unit,
    ) {
        // Uses the url and key passed in, not the content's, and stores the key only once sign-in
        // succeeds.
        val root = url.trim().trimEnd('/')
        // This busy state goes out synchronously, before startOAuth is called.
        cb(initialState().copy(busy = true), null, null)
        platform.startOAuth(doneTitle, doneBody, { redirect ->
            "$root/auth/v1/authorize?provider=${enc(provider)}&redirect_to=${enc(redirect)}"
        }) { callback ->
            if (callback == null) {
                // A null callback means no redirect came back, and nothing in prefs changes.
                cb(initialState().copy(errorKey = "prem_err_browser"), null, null)
                return@startOAuth
            }
            // There is no token yet, so the first requests carry only the passed key.
            bg({ finishSignIn(Session(root, null, key), callback, isPremium, completedIds) }) { res ->
                if (res.errorKey != null) return@bg cb(initialState().copy(errorKey = res.errorKey), null, null)
                prefs.putString(K_KEY, key)
                prefs.putString(K_TOKEN, res.token)
                // A missing or empty email is stored as null, so userDisplay stays unset.
                prefs.putString(K_USER, res.user?.optString("email")?.takeIf { it.isNotEmpty() })
                prefs.putString(K_UID, res.user?.optString("id"))
                // Merged ids come only when a sync ran. interactive is true, so any sync error is
                // shown, and a 401 from that sync clears the token that was just stored.
                val (state, merged) = res.sync?.let { applySync(it, true) } ?: (initialState() to null)
                cb(state, merged, res.billing)
            }
        }
    }

    /**
     * Splits the redirect's query into a map: "...?code=abc&state=x" gives {code=abc, state=x}.
     * Pieces without '=' are dropped, and a repeated key keeps its last value. The method then
     * gets a token, checks the user, and fetches billing and possibly progress, all on the worker
     * thread.
     */
    private fun finishSignIn(s0: Session, callback: String, isPremium: Boolean, ids: Set<String>): SignIn {
        val q = callback.substringAfter('?', "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (q["error"] != null) return SignIn("prem_err_auth")
        // A redirect that already carries access_token skips the code exchange. Otherwise the code
        // is traded for a token, and a 2xx answer without one counts as an auth error.
        val tok = q["access_token"] ?: run {
            val r = s0.call("POST", "/auth/v1/token?grant_type=authorization_code", JSONObject().put("code", q["code"]))
            if (!r.ok) return SignIn(errorKey(r.code))
            r.body?.optString("access_token")?.takeIf { it.isNotEmpty() } ?: return SignIn("prem_err_auth")
        }
        val s = Session(s0.root, tok, s0.key)
        val user = s.call("GET", "/auth/v1/user")
        if (!user.ok) return SignIn(errorKey(user.code))
        // A failed billing fetch yields null and does not fail sign-in.
        val billing = s.billing()
        val sync = if (isPremium || billing?.isPremium == true) s.syncCall(ids) else null
        return SignIn(null, tok, user.body, billing, sync)
    }

    fun cancelAuth(platform: Platform, cb: (AccountState) -> Unit) {
        platform.cancelOAuth()
        cb(initialState())
    }

    /** Forgets the session; local progress stays. */
    fun signOut(cb: (AccountState) -> Unit) {
        clearSession()
        cb(initialState())
    }

    /**
     * Without a token, a background sync ends quietly with no error, while an interactive one
     * reports prem_err_auth. No request is sent in either case.
     */
    fun sync(completedIds: Set<String>, interactive: Boolean, cb: (AccountState, Set<String>?) -> Unit) {
        val s = session()
        if (s.token == null) {
            cb(initialState().copy(errorKey = if (interactive) "prem_err_auth" else null), null)
            return
        }
        // Only an interactive sync shows busy, so a background sync produces a single callback.
        if (interactive) cb(initialState().copy(busy = true), null)
        bg({ s.syncCall(completedIds) }) { r -> applySync(r, interactive).let { (st, m) -> cb(st, m) } }
    }

    private fun Session.syncCall(ids: Set<String>) =
        call("POST", "/functions/v1/sync-progress", JSONObject().put("completed", JSONArray(ids)))

    /** The server answers with the union of both sides. A rejected session signs out. */
    private fun applySync(r: Resp, interactive: Boolean): Pair<AccountState, Set<String>?> {
        // Clearing before the state is built lets the returned AccountState already read as signed
        // out.
        if (r.code == 401) clearSession()
        // Errors are hidden from background syncs except 401. A background 500 returns no
        // errorKey, while a 401 returns prem_err_auth. In both cases merged is null.
        if (!r.ok) return initialState().copy(errorKey = errorKey(r.code).takeIf { interactive || r.code == 401 }) to null
        // The sync time is stamped only on success.
        prefs.putLong(K_SYNC, System.currentTimeMillis())
        return initialState() to strings(r.body?.optJSONArray("completed"))
    }

    /**
     * -1, which means the backend was not reached, and every status not listed fall to the network
     * key.
     */
    private fun errorKey(code: Int) = when (code) {
        400, 401 -> "prem_err_auth"
        403 -> "account_err_premium"
        else -> "account_err_network"
    }

    /**
     * The response is ignored, and nothing happens when the user is signed out.
     */
    fun saveSchoolProfileIfSignedIn(type: String, custom: Set<String>) {
        val s = session()
        if (s.token == null) return
        val body = JSONObject().put("school_type", type).put("custom_subjects", JSONArray(custom))
        bg({ s.call("PUT", "/functions/v1/school-profile", body) }) {}
    }

    /** Calls back only when the server answered, so a failed fetch never reads as "no profile". */
    fun fetchSchoolProfileIfSignedIn(cb: (String?, Set<String>?) -> Unit) {
        val s = session()
        if (s.token == null) return
        // A blank school_type, or the literal "null", counts as no type. custom_subjects is null
        // when the array is missing.
        bg({ s.call("GET", "/functions/v1/school-profile") }) { r ->
            if (r.ok) cb(r.body?.optString("school_type")?.takeIf { it.isNotEmpty() && it != "null" },
                strings(r.body?.optJSONArray("custom_subjects")))
        }
    }

    /**
     * Unlike the school-profile fetch, a signed-out caller still gets a callback, with null, at
     * once.
     */
    fun fetchBillingStatusIfSignedIn(cb: (BillingStatus?) -> Unit) {
        val s = session()
        if (s.token == null) return cb(null)
        bg({ s.billing() }, cb)
    }

    private fun Session.billing(): BillingStatus? {
        val r = call("GET", "/functions/v1/billing-status")
        if (!r.ok) return null
        // An unknown or missing plan name counts as FREE. Only LIFETIME sets the last flag.
        val plan = PremiumPlan.entries.firstOrNull { it.name == r.body?.optString("plan") } ?: PremiumPlan.FREE
        return BillingStatus(plan, plan.isPremium, plan == PremiumPlan.LIFETIME)
    }

    fun createCheckoutSession(plan: PremiumPlan, lang: UiLang, cb: (CheckoutResult) -> Unit) {
        val s = session()
        if (s.token == null) return cb(CheckoutResult(errorKey = "prem_err_auth"))
        val body = JSONObject().put("plan", plan.name).put("lang", lang.code)
        bg({ s.call("POST", "/functions/v1/checkout", body) }) { r ->
            val b = r.body
            // A failed status and a body that is not a JSON object both map to billingError. On
            // success, an empty url becomes null.
            cb(if (!r.ok || b == null) CheckoutResult(errorKey = billingError(r.code))
               else CheckoutResult(b.optString("url").takeIf { it.isNotEmpty() }, null,
                   b.optBoolean("already_premium"), b.optBoolean("use_portal")))
        }
    }

    fun createPortalSession(lang: UiLang, cb: (PortalResult) -> Unit) {
        val s = session()
        if (s.token == null) return cb(PortalResult(errorKey = "prem_err_auth"))
        bg({ s.call("POST", "/functions/v1/portal", JSONObject().put("lang", lang.code)) }) { r ->
            cb(if (r.ok) PortalResult(r.body?.optString("url")?.takeIf { it.isNotEmpty() })
               else PortalResult(errorKey = billingError(r.code)))
        }
    }

    /**
     * Here 403 and -1 both give the network key, unlike errorKey().
     */
    private fun billingError(code: Int) = if (code == 401) "prem_err_auth" else "prem_err_network"

    /** Uploads own stats and returns every row; `live` is false when the server gave none. */
    fun syncLeaderboard(
        displayName: String, exercisesDone: Int, streak: Int, bestStreak: Int, isPremium: Boolean,
        cb: (List<LeaderboardEntry>?, Boolean) -> Unit,
    ) {
        val s = session()
        // No request is sent for free users or when signed out.
        if (s.token == null || !isPremium) return cb(null, false)
        val body = JSONObject().put("display_name", displayName).put("exercises_done", exercisesDone)
            .put("streak", streak).put("best_streak", bestStreak)
        // Read before the thread starts, so each row's own-entry flag can be set in the callback.
        val me = prefs.getString(K_UID)
        bg({ s.call("POST", "/functions/v1/leaderboard", body) }) { r ->
            val rows = r.body?.optJSONArray("entries")
            if (!r.ok || rows == null) return@bg cb(null, false)
            // XP is computed locally from exercises_done and best_streak through
            // LeaderboardStore.xpFor, not read from the row.
            cb((0 until rows.length()).map { J(rows.getJSONObject(it)) }.map {
                LeaderboardEntry(it.str("id"), it.str("name"),
                    LeaderboardStore.xpFor(it.int("exercises_done"), it.int("best_streak")),
                    it.int("exercises_done"), it.int("streak"), it.int("best_streak"),
                    it.bool("is_premium"), it.str("id") == me)
            }, r.body?.optBoolean("live") == true)
        }
    }

    /** The server counts the daily quota; 429 means it is used up. */
    fun askGradAi(
        messages: List<GradAiMessage>, context: GradAiContext?, lang: UiLang, isPremium: Boolean,
        cb: (GradAiReply) -> Unit,
    ) {
        val s = session()
        if (s.token == null) return cb(GradAiReply(errorKey = "prem_err_auth"))
        // Free users get an exhausted quota at once, without a request.
        if (!isPremium) return cb(GradAiReply(quotaExceeded = true))
        val body = JSONObject().put("lang", lang.code).put("topic", context?.topic)
            .put("subject", context?.subjectLabel)
            .put("messages", JSONArray(messages.map {
                // Each message is tagged user or assistant according to fromUser.
                JSONObject().put("role", if (it.fromUser) "user" else "assistant").put("content", it.text)
            }))
        bg({ s.call("POST", "/functions/v1/grad-ai", body) }) { r ->
            val b = r.body
            // Returns null when the key is absent, so a missing count is not shown as 0.
            fun n(k: String) = b?.takeIf { it.has(k) }?.optInt(k)
            cb(when {
                // 429 is checked before the general failure branch, so a spent quota is not shown
                // as a network error.
                r.code == 429 -> GradAiReply(quotaExceeded = true, remaining = n("remaining"), limit = n("limit"))
                !r.ok -> GradAiReply(errorKey = if (r.code == 401) "prem_err_auth" else "gradai_err_network")
                else -> GradAiReply(b?.optString("reply"), null, false, n("remaining"), n("limit"))
            })
        }
    }

    /**
     * The stored API key and local progress stay. A sync time of 0 makes initialState report
     * lastSyncAt as null.
     */
    private fun clearSession() {
        for (k in listOf(K_TOKEN, K_USER, K_UID)) prefs.putString(k, null)
        prefs.putLong(K_SYNC, 0)
    }

    /**
     * Any exception, from a bad URL to a timeout, becomes Resp(-1, null), so callers never see a
     * throw, and errorKey maps -1 to the network key.
     */
    private fun Session.call(method: String, path: String, body: JSONObject? = null): Resp = runCatching {
        val c = URI(root + path).toURL().openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            // Allows up to 8 s to connect and 20 s per read before the call fails as -1.
            c.connectTimeout = 8_000
            c.readTimeout = 20_000
            key?.let { c.setRequestProperty("apikey", it) }
            token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = c.responseCode
            // Statuses of 400 and up are read from the error stream, which may be null. A body
            // that is not a JSON object keeps the status but gives a null body.
            val text = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() }
            Resp(code, text?.let { runCatching { JSONObject(it) }.getOrNull() })
        } finally {
            c.disconnect()
        }
    }.getOrElse { Resp(-1, null) }

    /**
     * Daemon threads do not keep the JVM alive at exit. cb runs later on the Swing event thread,
     * even when work finishes at once.
     */
    private fun <T> bg(work: () -> T, cb: (T) -> Unit) {
        Thread {
            val r = work()
            SwingUtilities.invokeLater { cb(r) }
        }.apply { isDaemon = true }.start()
    }

    /**
     * Returns null for a missing array, so callers can tell it apart from an empty set. Duplicate
     * strings collapse.
     */
    private fun strings(a: JSONArray?) = a?.let { (0 until it.length()).map(it::getString).toSet() }

    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")

    /**
     * These are preference keys, and K_KEY is not among those that clearSession removes.
     */
    private companion object {
        const val K_TOKEN = "account_token"
        const val K_USER = "account_user"
        const val K_UID = "account_uid"
        const val K_KEY = "account_api_key"
        const val K_SYNC = "account_last_sync"
    }
}
