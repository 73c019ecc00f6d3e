package be.jalbetor.device

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

/**
 * Bookkeeping for an enrolled device: its per-device token and the base URL it's valid for,
 * persisted in the app's SharedPreferences.
 */
class DeviceCredential(ctx: Context) {
    private val prefs: SharedPreferences = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    init {
        migrateBaseUrl(ctx)
    }

    /** The base URL the stored token is valid for; [DEFAULT_BASE_URL] when none is stored. */
    var baseUrl: String
        get() = prefs.getString(KEY_BASE_URL, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL
        set(url) =
            prefs.edit().putString(KEY_BASE_URL, url.trim().trimEnd('/')).apply()

    val token: String get() = prefs.getString(KEY_TOKEN, "") ?: ""

    /** The device name remembered for the stored token, or null when none was remembered. */
    val label: String? get() = prefs.getString(KEY_LABEL, null)

    val isEnrolled: Boolean get() = token.isNotBlank()

    /** Stores a new token (and its base URL) and forgets any previously remembered label. */
    fun save(token: String, baseUrl: String = this.baseUrl) {
        prefs.edit()
            .putString(KEY_TOKEN, token.trim())
            .putString(KEY_BASE_URL, baseUrl.trim().trimEnd('/'))
            .remove(KEY_LABEL)
            .apply()
    }

    /** Remember the device name the token was minted under. */
    fun rememberLabel(label: String?) {
        prefs.edit().putString(KEY_LABEL, label).apply()
    }

    /**
     * One-time move from the older "shopping" prefs store: adopt its base URL and drop its
     * token. Only runs while this store has no base URL yet.
     */
    private fun migrateBaseUrl(ctx: Context) {
        if (prefs.contains(KEY_BASE_URL)) return
        val old = ctx.applicationContext.getSharedPreferences(OLD_SHOPPING_PREFS, Context.MODE_PRIVATE)
        old.getString("base_url", null)?.let { baseUrl = it }
        old.edit().remove(OLD_SHOPPING_TOKEN).apply()
    }

    companion object {
        private const val PREFS = "device"
        private const val KEY_TOKEN = "token"
        private const val KEY_BASE_URL = "base_url"
        private const val OLD_SHOPPING_PREFS = "shopping"
        private const val OLD_SHOPPING_TOKEN = "token"
        private const val KEY_LABEL = "label"

        const val DEFAULT_BASE_URL = "https://demo.example"

        const val ENROLL_SCHEME = "jalbetor"
        const val ENROLL_HOST = "enroll"

        /** The https enrollment link is only accepted on this exact host and path. */
        const val ENROLL_HTTPS_HOST = "demo.example"
        const val ENROLL_HTTPS_PATH = "/jalbetor/enroll"
        const val ENROLL_TOKEN_PARAM = "token"

        /** Tokens must start with this prefix to be accepted from an enrollment link. */
        const val TOKEN_PREFIX = ""

        /**
         * Pull the bearer token out of an enrollment link, or null when the link carries none.
         * Accepts the https form on [ENROLL_HTTPS_HOST] + [ENROLL_HTTPS_PATH] (token read from
         * the fragment) and the `jalbetor://enroll` form (token from the fragment or a query
         * param).
         */
        fun tokenFromEnrollLink(uri: Uri?): String? {
            if (uri == null) return null
            val httpsOrigin = uri.scheme == "https" &&
                uri.host == ENROLL_HTTPS_HOST &&
                uri.path == ENROLL_HTTPS_PATH
            val scheme = uri.scheme == ENROLL_SCHEME && uri.host == ENROLL_HOST
            if (!httpsOrigin && !scheme) return null
            val fromFragment = uri.fragment?.split('&')
                ?.firstOrNull { it.startsWith("$ENROLL_TOKEN_PARAM=") }
                ?.substringAfter('=')
            val token = fromFragment ?: if (scheme) uri.getQueryParameter(ENROLL_TOKEN_PARAM) else null
            return token?.trim()?.takeIf { it.startsWith(TOKEN_PREFIX) }
        }
    }
}
