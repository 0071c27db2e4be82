/*
 * Polls a web portal for pending notifications in the background and posts each new one as a
 * system notification, keeping a shared record of what was already shown. A poll runs on one
 * worker thread. It skips when the app is in the foreground, tries several endpoints with GET and
 * then POST until one returns a usable body, parses that JSON into items, and passes each item
 * through a deduplication check before building and posting it. The deduplication record is one
 * string set in private preferences; every method that marks or acquires reads and rewrites it
 * under a single lock, and it is trimmed by age once it grows too large. Scheduling combines a
 * periodic job with a short one-shot alarm whose receiver calls back into this object.
 */
package com.branedex.software

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.LinkedHashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import unnamed.ForegroundTracker
import unnamed.AppResources
import unnamed.NotificationChannels
import unnamed.NotificationItem
import unnamed.PollCallback

/**
 * Deduplication uses a single string set under KEY_SEEN_IDS. It holds "id_<n>|<millis>" entries
 * for notification ids and "<title>_<body>|<millis>" entries for content keys.
 */
object NotificationHelper {

    private const val PREFS_NAME = "branedex_notifications_prefs"
    private const val KEY_SEEN_IDS = "seen_notif_ids"
    const val KEY_PORTAL_URL = "portal_url"
    /**
     * Its default host is replaced by the configured base before use, like the other candidate
     * endpoints.
     */
    private const val NOTIF_URL = "https://portal.example/wp-admin/admin-ajax.php?action=branedex_notif_pull"
    /**
     * Also the request code of the alarm's PendingIntent, so rescheduling replaces the previous
     * alarm rather than adding one.
     */
    private const val JOB_ID = 2026
    /**
     * One hour: a poll item whose title and body were recorded within this span is skipped even
     * under a new id.
     */
    const val WINDOW_POLL_MS = 60L * 60 * 1000L
    const val WINDOW_FCM_MS = 10L * 60 * 1000L
    const val WINDOW_SCHEDULE_MS = 15_000L
    /**
     * Trimming starts only above SEEN_MAX entries and cuts down to SEEN_KEEP, so the next writes
     * do not trim again at once.
     */
    private const val SEEN_KEEP = 100
    private const val SEEN_MAX = 200
    /**
     * whenTimestamp accepts server times at most seven days old and at most five minutes ahead of
     * the device clock.
     */
    const val WHEN_MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000L
    const val WHEN_FUTURE_TOLERANCE_MS = 5L * 60 * 1000L

    /**
     * One worker thread, so polls queue and never run concurrently with each other.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Guards each read-modify-write of the seen set; without it two threads could read the same
     * set and one write would drop the other's entries.
     */
    private val prefsLock = Any()

    /**
     * Returns at once; the callback, if given, runs on the worker thread after the poll whatever
     * its outcome, since failures are swallowed before the finally block.
     */
    fun pollAndNotifyAsync(context: Context, callback: PollCallback? = null) {
        // The application context is kept instead of the caller's, which may be an activity or
        // receiver context that is gone by the time the task runs.
        val appCtx = context.applicationContext
        executor.execute {
            try {
                pollAndNotifySync(appCtx)
            } catch (_: Exception) {
            } finally {
                callback?.onComplete()
            }
        }
    }

    private fun pollAndNotifySync(context: Context) {
        // No notifications are posted while the app is in the foreground.
        if (ForegroundTracker.isForeground(context)) return

        // The portal's base URL is a setting, so that a run can point the poll at another host.
        val base = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_PORTAL_URL, "https://portal.example") ?: "https://portal.example"
        val cookies = CookieHelper.getCookies(context, base)

        // Each URL has its default host rewritten to the configured base, so all three endpoints
        // follow the setting.
        val candidates = listOf(
            NOTIF_URL,
            "https://portal.example/wp-admin/admin-ajax.php?action=branedex_get_notifications",
            "https://portal.example/api/notifications"
        ).map { it.replace("https://portal.example", base) }

        var response = ""
        // Each endpoint is tried with GET, then with a form POST; the first body that is non-empty
        // and not "0" or "null" ends the search.
        for (url in candidates) {
            response = fetchFromEndpoint(url, cookies, "GET", null, base)
            if (response.isNotEmpty() && response != "0" && response != "null") break
            response = fetchFromEndpoint(url, cookies, "POST", "action=branedex_notif_pull", base)
            if (response.isNotEmpty() && response != "0" && response != "null") break
        }

        // Also reached when every endpoint failed, since response then holds the last failed
        // result.
        if (response.isEmpty() || response == "0" || response == "null") return

        val notifications = parseNotifications(response)
        if (notifications.isEmpty()) return

        NotificationChannels.ensureChannel(context)

        for (item in notifications) {
            // Skips items already shown by id, or with the same title and body within the poll
            // window; a true result has already recorded the item.
            if (!tryAcquirePollNotification(context, item)) continue

            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                if (item.url.isNotEmpty()) putExtra("jdgUrl", item.url)
            }
            // Using the item id as request code gives each item its own PendingIntent; for a
            // repeated id, FLAG_UPDATE_CURRENT replaces the url extra.
            val pendingIntent = PendingIntent.getActivity(
                context, item.id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The decoded logo is cached in AppResources.logo so later items and later polls skip
            // decoding; if decoding fails, the notification has no large icon.
            var largeIcon: Bitmap? = AppResources.logo
            if (largeIcon == null) {
                try {
                    largeIcon = BitmapFactory.decodeResource(context.applicationContext.resources, R.drawable.ic_app_logo)
                    AppResources.logo = largeIcon
                } catch (_: Exception) {
                }
            }

            // Fallback text used when the server sent only one of title and body.
            val title = item.title.ifEmpty { "Lumora Alert" }
            val body = item.body.ifEmpty { "You have a new submission." }

            // The when value comes from whenTimestamp, so a missing or implausible server time
            // becomes now; it is stored but not displayed, because setShowWhen is false.
            val builder = NotificationCompat.Builder(context, "jdg-alerts")
                .setSmallIcon(R.drawable.ic_stat_branedex)
                .setLargeIcon(largeIcon)
                .setColor(0xFF2563EB.toInt())
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body.ifEmpty { "You have a new submission." }))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setWhen(whenTimestamp(item.ts))
                .setShowWhen(false)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

            try {
                // Posting under item.id replaces any notification already shown with that id; a
                // failure for one item does not stop the loop.
                NotificationManagerCompat.from(context).notify(item.id, builder.build())
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Each call replaces the previous job and alarm rather than adding more, since both reuse
     * JOB_ID.
     */
    fun scheduleBackgroundSync(context: Context) {
        val appCtx = context.applicationContext
        try {
            val js = appCtx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
            if (js != null) {
                val component = ComponentName(appCtx, NotificationPollJobService::class.java)
                // Periodic every 15 minutes on any network; a failure to schedule is ignored and
                // the alarm below is still set.
                val job = JobInfo.Builder(JOB_ID, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60 * 1000L)
                    .apply { setRequiresBatteryNotLow(false) }
                    .build()
                js.schedule(job)
            }
        } catch (_: Exception) {
        }

        try {
            val am = appCtx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            if (am != null) {
                val receiverIntent = Intent(appCtx, NotificationPollReceiver::class.java).apply {
                    action = "com.branedex.software.ACTION_POLL_NOTIFICATIONS"
                }
                val pending = PendingIntent.getBroadcast(
                    appCtx, JOB_ID, receiverIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // Thirty seconds after this call; the receiver for this alarm calls
                // scheduleBackgroundSync again, so alarms keep chaining roughly every 30 s for as
                // long as each one fires.
                val triggerAt = SystemClock.elapsedRealtime() + 30_000L
                // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, and the idle
                // variant allows delivery during device idle mode.
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Returns the trimmed response body for HTTP 200, and an empty string for any other status or
     * any exception, which the caller treats as no data; a non-null body turns the request into a
     * form-encoded write of that body.
     */
    private fun fetchFromEndpoint(url: String, cookie: String, method: String, body: String?, base: String): String {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"
            )
            conn.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01")
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest")
            conn.setRequestProperty("Referer", "$base/")

            // An empty cookie string sends no Cookie header at all.
            if (cookie.isNotEmpty()) conn.setRequestProperty("Cookie", cookie)

            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }

            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                return ""
            }

            conn.inputStream.bufferedReader().use { it.readText().trim() }
        } catch (_: Exception) {
            ""
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            conn?.disconnect()
        }
    }

    /**
     * Check and record happen together under prefsLock, so two concurrent callers with the same
     * item cannot both get true.
     */
    fun tryAcquirePollNotification(context: Context, item: NotificationItem): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val contentKey = "${item.title.trim()}_${item.body.trim()}"

        synchronized(prefsLock) {
            val existing = prefs.getStringSet(KEY_SEEN_IDS, emptySet()) ?: emptySet()
            // Any recorded entry for this id blocks it regardless of age, until trimming removes
            // it; the "|" in the prefix keeps id_1 from matching id_12.
            if (seenContains(existing, "id_${item.id}")) return false
            // Matches only a bare key stored without a timestamp; timestamped content entries are
            // handled by the window check below.
            if (existing.contains(contentKey)) return false
            if (seenWithinWindow(existing, contentKey, WINDOW_POLL_MS)) return false

            // The set returned by getStringSet must not be modified in place, so a copy is edited
            // and written back.
            val updated = LinkedHashSet(existing)
            updated.add("$contentKey|${System.currentTimeMillis()}")
            updated.add("id_${item.id}|${System.currentTimeMillis()}")
            persistSeenSet(prefs, updated)
        }
        return true
    }

    /**
     * Example: 1_000_000 seconds becomes 1_000_000_000 ms, which is far older than seven days and
     * so is replaced by the current time.
     */
    internal fun displayWhen(serverTs: Long): Long {
        val normalized = normalizeServerTs(serverTs)
        return whenTimestamp(normalized)
    }

    internal fun normalizeServerTs(serverTs: Long): Long {
        // Zero and negative values mean no timestamp and stay 0, which whenTimestamp maps to now.
        if (serverTs <= 0) return 0L
        // Values below 1e11 are treated as Unix seconds and converted to milliseconds.
        return if (serverTs < 100_000_000_000L) serverTs * 1000L else serverTs
    }

    /**
     * Unlike tryAcquirePollNotification, only the content key within windowMs is checked; ids are
     * neither checked nor recorded.
     */
    fun tryAcquireRecentNotification(
        context: Context,
        title: String,
        body: String,
        windowMs: Long
    ): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = "${title.trim()}_${body.trim()}"
        synchronized(prefsLock) {
            val existing = prefs.getStringSet(KEY_SEEN_IDS, emptySet()) ?: emptySet()
            if (seenWithinWindow(existing, key, windowMs)) return false
            val updated = LinkedHashSet(existing)
            updated.add("$key|${System.currentTimeMillis()}")
            persistSeenSet(prefs, updated)
        }
        return true
    }

    /**
     * Read-only counterpart of tryAcquireRecentNotification: it reads without prefsLock, records
     * nothing and defaults to a 10 second window.
     */
    fun isDuplicateRecentNotification(context: Context, title: String, body: String, windowMs: Long = 10_000L): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val seenIds = prefs.getStringSet(KEY_SEEN_IDS, emptySet()) ?: emptySet()
        val key = "${title.trim()}_${body.trim()}"
        val now = System.currentTimeMillis()
        val prefix = "$key|"
        for (entry in seenIds) {
            if (entry.startsWith(prefix)) {
                val sep = entry.lastIndexOf('|')
                // A missing or unparsable timestamp counts as 0, which falls outside any realistic
                // window.
                val ts = if (sep > 0) entry.substring(sep + 1).toLongOrNull() ?: 0L else 0L
                if (ts >= now - windowMs) return true
            }
        }
        return false
    }

    /**
     * Builds a rolling hash with multiplier 31 in wrapping Int arithmetic, then maps it into
     * 1..Int.MAX_VALUE-647, so the result is always positive. Example: "ab" gives 97, then
     * 97*31+98 = 3105, and the id 3106.
     */
    internal fun jsIdFor(tagStr: String): Int {
        var hash = 0
        for (ch in tagStr) hash = ((hash shl 5) - hash) + ch.code
        // abs is taken on the Long value because abs of Int.MIN_VALUE would stay negative.
        return (kotlin.math.abs(hash.toLong()) % (Int.MAX_VALUE - 647) + 1).toInt()
    }

    /**
     * Returns null when both title (or subject) and body (or message) are empty.
     */
    internal fun parseItem(obj: JSONObject): NotificationItem? {
        val title = obj.optString("title", "").ifEmpty { obj.optString("subject", "") }
        val body = obj.optString("body", "").ifEmpty { obj.optString("message", "") }
        if (title.isEmpty() && body.isEmpty()) return null

        val tag = obj.optString("tag", "")
        // A positive "id" wins, then a hash of "tag"; the last fallback, title hash xor body hash,
        // can be zero or negative.
        val id = if (obj.has("id") && obj.optInt("id", -1) > 0) {
            obj.optInt("id")
        } else if (tag.isNotEmpty()) {
            jsIdFor(tag)
        } else {
            (title.hashCode() xor body.hashCode())
        }

        val extra = obj.optJSONObject("extra")
        // extra.jdgUrl is preferred over a top-level "url"; if both are missing, the url is empty
        // and the intent gets no extra.
        val url = extra?.optString("jdgUrl", "").orEmpty().ifEmpty { obj.optString("url", "") }
        // The top-level ts is checked before the one inside extra.
        val rawTs = jsonTs(obj, extra)
        val ts = normalizeServerTs(rawTs)

        return NotificationItem(id, title, body, url, ts)
    }

    /**
     * Non-positive ids are ignored; the entry makes tryAcquirePollNotification reject that id from
     * then on.
     */
    fun markIdentityDelivered(context: Context, notifId: Int) {
        if (notifId <= 0) return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        synchronized(prefsLock) {
            val existing = prefs.getStringSet(KEY_SEEN_IDS, emptySet()) ?: emptySet()
            val updated = LinkedHashSet(existing)
            updated.add("id_$notifId|${System.currentTimeMillis()}")
            persistSeenSet(prefs, updated)
        }
    }

    /**
     * The default -1 means no id is recorded, only the content key.
     */
    fun markNotificationDelivered(context: Context, title: String, body: String, notifId: Int = -1) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        synchronized(prefsLock) {
            val existing = prefs.getStringSet(KEY_SEEN_IDS, emptySet()) ?: emptySet()
            val updated = LinkedHashSet(existing)
            val key = "${title.trim()}_${body.trim()}"
            updated.add("$key|${System.currentTimeMillis()}")
            if (notifId != -1) updated.add("id_$notifId|${System.currentTimeMillis()}")
            persistSeenSet(prefs, updated)
        }
    }

    /**
     * True for a content key recorded at any age, unlike the windowed checks.
     */
    fun isDuplicateNotification(context: Context, title: String, body: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val seenIds = prefs.getStringSet(KEY_SEEN_IDS, emptySet()) ?: emptySet()
        val key = "${title.trim()}_${body.trim()}"
        return seenContains(seenIds, key)
    }

    internal fun seenContains(seen: Set<String>, key: String): Boolean {
        val prefix = "$key|"
        for (entry in seen) {
            if (entry == key || entry.startsWith(prefix)) return true
        }
        return false
    }

    internal fun seenWithinWindow(seen: Set<String>, key: String, windowMs: Long): Boolean {
        // Entries stamped at or after now minus windowMs count as recent; lastIndexOf finds the
        // stamp even when title or body contain "|".
        val cutoff = System.currentTimeMillis() - windowMs
        val prefix = "$key|"
        for (entry in seen) {
            if (!entry.startsWith(prefix)) continue
            val sep = entry.lastIndexOf('|')
            val ts = if (sep > 0) entry.substring(sep + 1).toLongOrNull() ?: 0L else 0L
            if (ts >= cutoff) return true
        }
        return false
    }

    internal fun whenTimestamp(serverTs: Long): Long {
        val now = System.currentTimeMillis()
        if (serverTs <= 0) return now
        // Times more than seven days old or more than five minutes ahead fall back to now.
        if (serverTs < now - WHEN_MAX_AGE_MS || serverTs > now + WHEN_FUTURE_TOLERANCE_MS) return now
        return serverTs
    }

    /**
     * For each object in order, a positive numeric ts is taken first, then a positive ts parsed
     * from its string form; the first hit wins, and 0 means none was found.
     */
    internal fun jsonTs(vararg objects: JSONObject?): Long {
        for (o in objects) {
            if (o == null || !o.has("ts")) continue
            o.optLong("ts", 0L).takeIf { it > 0 }?.let { return it }
            o.optString("ts", "").toLongOrNull()?.takeIf { it > 0 }?.let { return it }
        }
        return 0L
    }

    internal fun parseNotifications(jsonTxt: String): List<NotificationItem> {
        val result = mutableListOf<NotificationItem>()
        try {
            // Text that starts with neither "[" nor "{" yields an empty list.
            if (jsonTxt.startsWith("[")) {
                val arr = JSONArray(jsonTxt)
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    parseItem(o)?.let { result.add(it) }
                }
            } else if (jsonTxt.startsWith("{")) {
                val root = JSONObject(jsonTxt)
                // The "data" object is searched before the root, and in each source the arrays
                // notifications, items and data are tried in that order.
                val candidates = mutableListOf<JSONObject?>(root.optJSONObject("data"), root)
                var items: JSONArray? = null
                for (source in candidates) {
                    if (source == null) continue
                    items = source.optJSONArray("notifications")
                        ?: source.optJSONArray("items")
                        ?: source.optJSONArray("data")
                    if (items != null) break
                }
                if (items != null) {
                    for (i in 0 until items.length()) {
                        val o = items.optJSONObject(i) ?: continue
                        parseItem(o)?.let { result.add(it) }
                    }
                } else {
                    // With no item array found, the root object itself is parsed as one
                    // notification.
                    parseItem(root)?.let { result.add(it) }
                }
            }
        } catch (_: Exception) {
        }
        // Malformed JSON ends parsing early but keeps the items parsed before the error.
        return result
    }

    /**
     * "id_" entries carry a "|" suffix too, so ids and content keys are kept by age alike. For
     * example, 201 entries are cut to the 100 newest keys.
     */
    internal fun persistSeenSet(prefs: SharedPreferences, seen: Set<String>) {
        // Within the limit the set is stored as given; apply writes it asynchronously.
        if (seen.size <= SEEN_MAX) {
            prefs.edit().putStringSet(KEY_SEEN_IDS, seen).apply()
            return
        }

        // Keep only the newest entries, ordered by their "|timestamp" suffix.
        val sorted = seen.map { entry ->
            val sep = entry.lastIndexOf('|')
            // Entries without a parsable stamp rank as 0 and are dropped first.
            val ts = if (sep > 0) entry.substring(sep + 1).toLongOrNull() ?: 0L else 0L
            Pair(entry, ts)
        }.sortedByDescending { it.second }

        val keep = sorted.take(SEEN_KEEP).map { it.first }.toSet()
        prefs.edit().putStringSet(KEY_SEEN_IDS, keep).apply()
    }

}
