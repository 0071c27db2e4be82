package com.branedex.software

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * CookieHelper — Central cookie persistence manager.
 *
 * Re-writes every cookie of a URL with a 10-year expiry and keeps a backup
 * of the name=value pairs in SharedPreferences, so they can be restored
 * into the CookieManager later.
 */
object CookieHelper {

    private const val TAG = "CookieHelper"

    // Domain the cookies are written for
    const val DEFAULT_DOMAIN = "portal-app.example"
    const val DEFAULT_URL    = "https://portal-app.example"

    // 10 years in seconds → 315,360,000 s  (lifetime for cookies)
    const val TEN_YEARS_SECONDS: Long = 10L * 365L * 24L * 60L * 60L // 315360000

    // SharedPreferences keys for the persistent cookie backup
    private const val PREFS_NAME  = "branedex_persistent_cookies"
    private const val KEY_COOKIES = "all_cookies_10yr"
    private const val KEY_TIMESTAMP = "cookies_saved_timestamp"

    // ─── Public API ───────────────────────────────────────────────────────────

    /**
     * Enables cookies (and third-party cookies for the given WebView), restores
     * the saved backup when no live cookies remain, and extends the current cookies to 10 years.
     */
    fun initCookieManager(context: Context, webView: WebView? = null) {
        // Restore runs before extend, and only when the live store has no cookies for the URL, so
        // newer live cookies are never overwritten by the backup; extend then rebuilds the backup.
        try {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            if (webView != null) {
                cookieManager.setAcceptThirdPartyCookies(webView, true)
            }
            // Restore any previously saved cookies from SharedPreferences
            if (cookieManager.getCookie(DEFAULT_URL).isNullOrEmpty()) restoreCookiesFromBackup(context, DEFAULT_URL)
            // Extend all current session cookies to 10 years
            extendAndPersistCookies(context, DEFAULT_URL)
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing CookieManager: ${e.message}")
        }
    }

    /**
     * Reads the current cookies for the URL from Android's CookieManager, re-writes them
     * with a 10-year expiry, and saves a backup to SharedPreferences.
     */
    fun extendAndPersistCookies(context: Context, url: String = DEFAULT_URL) {
        try {
            val cookieManager = CookieManager.getInstance()
            // getCookie yields only "name=value" pairs joined by "; ", with no attributes, so each
            // cookie is re-written with the fixed attribute set below.
            val cookieString  = cookieManager.getCookie(url) ?: return
            if (cookieString.isBlank()) return

            // Computed once per call, so every cookie in this pass gets the same Expires; where
            // both are honoured, Max-Age takes precedence over Expires.
            val expiryDate = get10YearExpiryDateString()
            val domain     = DEFAULT_DOMAIN

            // Parse every Name=Value pair
            val pairs = cookieString.split(";").map { it.trim() }.filter { it.isNotEmpty() }

            val savedNames  = mutableListOf<String>()

            for (pair in pairs) {
                val eq = pair.indexOf('=')
                // Splits at the first '=', so "a=b=c" gives name "a" and value "b=c". An empty
                // name or a pair with no '=' is skipped, while "a=" is kept with an empty value.
                if (eq <= 0) continue
                val name  = pair.substring(0, eq).trim()
                val value = pair.substring(eq + 1).trim()

                // Re-write each cookie with our 10-year expiry attributes
                val extended = "$name=$value; Domain=$domain; Path=/; Max-Age=$TEN_YEARS_SECONDS; Expires=$expiryDate; SameSite=Lax; Secure"
                cookieManager.setCookie(url, extended)

                savedNames.add("$name=$value")
            }

            // Also write the same set of cookies to a persistent SharedPref backup
            if (savedNames.isNotEmpty()) {
                // Overwritten only when at least one pair parsed; otherwise the earlier backup
                // stays. It is stored as "n1=v1; n2=v2", the same form restore splits on ';'.
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_COOKIES, savedNames.joinToString("; "))
                    .putLong(KEY_TIMESTAMP, System.currentTimeMillis())
                    .apply()
            }

            // Force flush so cookies hit disk immediately
            cookieManager.flush()
        } catch (e: Exception) {
            Log.e(TAG, "Error persisting 10-year cookies: ${e.message}")
        }
    }

    /**
     * Restores cookies from the local SharedPreferences backup back into
     * the CookieManager, again with a 10-year expiry.
     */
    fun restoreCookiesFromBackup(context: Context, url: String = DEFAULT_URL): Boolean {
        return try {
            val prefs   = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // False when no backup exists or it is blank; true otherwise, even if no pair parsed.
            val saved   = prefs.getString(KEY_COOKIES, null) ?: return false
            if (saved.isBlank()) return false

            val cookieManager = CookieManager.getInstance()
            val expiryDate    = get10YearExpiryDateString()
            val domain        = DEFAULT_DOMAIN

            val pairs = saved.split(";").map { it.trim() }.filter { it.isNotEmpty() }
            for (pair in pairs) {
                val eq = pair.indexOf('=')
                if (eq <= 0) continue
                val name  = pair.substring(0, eq).trim()
                val value = pair.substring(eq + 1).trim()
                val extended = "$name=$value; Domain=$domain; Path=/; Max-Age=$TEN_YEARS_SECONDS; Expires=$expiryDate; SameSite=Lax; Secure"
                cookieManager.setCookie(url, extended)
            }

            cookieManager.flush()
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error restoring cookies from backup: ${e.message}")
            false
        }
    }

    /**
     * Returns today + 10 years as a standard HTTP-date string in GMT.
     */
    fun get10YearExpiryDateString(): String {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        cal.add(Calendar.YEAR, 10)
        // Locale.US keeps day and month names in English, as the HTTP-date format needs.
        val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        // Without this the formatter would use the device's default zone, whatever zone the
        // Calendar uses.
        sdf.timeZone = TimeZone.getTimeZone("GMT")
        return sdf.format(cal.time)
    }

    /**
     * Gets the raw cookie string for the given URL.
     */
    fun getCookies(context: Context, url: String = DEFAULT_URL): String {
        val cm = CookieManager.getInstance()
        val live = cm.getCookie(url)
        // The live value wins whenever non-empty; the backup is used only when it is null or
        // empty, and "" is returned when neither exists.
        if (!live.isNullOrEmpty()) return live
        // Fall back to SharedPreferences backup
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_COOKIES, "") ?: ""
    }
}
