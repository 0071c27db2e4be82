/*
 * Passes notification, push, file-save and download requests from page script in a WebView to
 * Android. Named actions sent to invoke are queued on one background worker and dispatched by
 * handle. Each action is answered through sendResult, which posts a script call carrying the
 * callback id, a success flag and a JSON string back into the WebView. Firebase token events and
 * permission prompts reach the page through the activity instead. The companion holds the latest
 * FCM token and the most recently built bridge, so code outside an instance can reach them.
 */
package com.branedex.software

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessaging

import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

import unnamed.AppResources
import unnamed.ForegroundTracker

/**
 * Holds the activity, used for system services, permission prompts and push events, and the
 * WebView that receives every answer.
 */
class NotificationBridge(
    private val activity: MainActivity,
    private val webView: WebView,
) {
    // One worker at most, in call order; it ends when idle, so bridges of destroyed screens leave no thread.
    private val executor: ExecutorService = ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, LinkedBlockingQueue())
    /**
     * Used to list channels and delivered notifications, to cancel them and to delete channels;
     * posting in schedule goes through NotificationManagerCompat instead.
     */
    private val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        // Each new bridge overwrites this reference, so activeBridge always points at the instance
        // built most recently.
        activeBridge = this
    }

    @JavascriptInterface
    fun invoke(action: String, payload: String): Boolean {
        // With no callback id, sendResult drops every answer, so the action still runs but the
        // page hears nothing back.
        return invoke(action, payload, "")
    }

    @JavascriptInterface
    fun invoke(action: String, payload: String, callbackId: String): Boolean {
        // JavaScript interface calls arrive off the UI thread. The single-thread executor runs
        // actions in call order, and true only means the action was queued. An action that throws,
        // as on malformed JSON, is answered as a failure.
        executor.execute {
            try {
                handle(action, payload, callbackId)
            } catch (e: Exception) {
                // The exception itself is dropped; the page only receives an empty object with
                // success false.
                sendResult(callbackId, "{}", false)
            }
        }
        return true
    }

    @JavascriptInterface
    fun saveBase64File(data: String, mimeType: String?, suggestedName: String?) {
        // Runs directly on the calling interface thread rather than through the executor, and
        // returns nothing to the page.
        PhotoDownloadHelper.saveBase64Bytes(activity, data, mimeType, SecurityHelper.sanitizeFilename(suggestedName))
    }

    @JavascriptInterface
    fun downloadUrl(url: String, suggestedName: String?) {
        // A suggested name becomes an attachment disposition with the sanitized name in quotes;
        // with a null name the disposition stays null.
        val disposition = suggestedName?.let { "attachment; filename=\"${SecurityHelper.sanitizeFilename(it)}\"" }
        activity.runOnUiThread { PhotoDownloadHelper.handleDownload(activity, url, null, disposition) }
    }

    private fun handle(action: String, payload: String, callbackId: String) {
        // Unknown actions reach the else branch and still answer success with an empty object, so
        // a page call is never left waiting.
        when (action) {
            "push_addListener" -> {
                // A blank payload is read as an empty object. Malformed JSON throws, and invoke
                // answers it as a failure.
                val event = JSONObject(payload.ifBlank { "{}" }).optString("event")
                // Only a "registration" listener with a token already known gets it replayed at
                // once, so a page that subscribes after the token arrived still receives it; other
                // event names just succeed.
                if (event == "registration" && !currentFcmToken.isNullOrEmpty()) {
                    emitPushEvent("registration", JSONObject().put("value", currentFcmToken).toString())
                }
                sendResult(callbackId, "{}", true)
            }
            "push_register" -> {
                // The token arrives later in this listener, and handle returns at once, so the
                // executor may run later actions before this call is answered.
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // The token goes only to this caller; currentFcmToken is not set here.
                        sendResult(callbackId, JSONObject().put("value", task.result).toString(), true)
                    } else {
                        // A failure is reported twice: as a registrationError event to listeners
                        // and as a false result for this call.
                        emitPushEvent("registrationError", JSONObject().put("error", task.exception?.message ?: "FCM registration failed").toString())
                        sendResult(callbackId, "{}", false)
                    }
                }
            }
            "push_listChannels" -> {
                val channels = JSONArray()
                for (channel in notificationManager.notificationChannels) {
                    channels.put(
                        JSONObject().put("id", channel.id).put("name", channel.name.toString())
                            .put("importance", channel.importance).put("visibility", channel.lockscreenVisibility)
                            .put("vibration", channel.shouldVibrate()),
                    )
                }
                sendResult(callbackId, JSONObject().put("channels", channels).toString(), true)
            }
            "push_getDeliveredNotifications" -> {
                val notifications = JSONArray()
                // A missing tag, title or text becomes an empty string, so every entry carries all
                // four keys.
                for (delivered in notificationManager.activeNotifications) {
                    val extras = delivered.notification.extras
                    notifications.put(
                        JSONObject().put("id", delivered.id).put("tag", delivered.tag ?: "")
                            .put("title", extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: "")
                            .put("body", extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: ""),
                    )
                }
                sendResult(callbackId, JSONObject().put("notifications", notifications).toString(), true)
            }
            "push_removeAllDeliveredNotifications" -> {
                // Clears every notification the app has posted, not only those from schedule.
                notificationManager.cancelAll()
                sendResult(callbackId, "{}", true)
            }
            "push_deleteChannel" -> {
                notificationManager.deleteNotificationChannel(JSONObject(payload.ifBlank { "{}" }).optString("id"))
                // Success is sent without checking whether a channel with that id existed.
                sendResult(callbackId, "{}", true)
            }
            "checkPermissions" -> {
                val enabled = NotificationManagerCompat.from(activity).areNotificationsEnabled()
                // The answer is always success; granted or denied travels in the display field.
                sendResult(callbackId, if (enabled) "{\"display\":\"granted\"}" else "{\"display\":\"denied\"}", true)
            }
            "requestPermissions" -> {
                val enabled = NotificationManagerCompat.from(activity).areNotificationsEnabled()
                if (enabled) {
                    sendResult(callbackId, "{\"display\":\"granted\"}", true)
                } else if (Build.VERSION.SDK_INT >= 33) {
                    // From API 33 a runtime prompt is needed; the activity answers this callback
                    // later, so no result is sent here.
                    activity.runOnUiThread { activity.requestPermissionsFromBridge(callbackId) }
                } else {
                    // Here enabled is already false, so devices below API 33 are always answered
                    // with denied.
                    sendResult(callbackId, if (enabled) "{\"display\":\"granted\"}" else "{\"display\":\"denied\"}", true)
                }
            }
            "createChannel" -> {
                val data = JSONObject(payload.ifBlank { "{}" })
                val id = data.optString("id", "jdg-alerts")
                val name = data.optString("name", "Notifications")
                val androidImportance = data.optInt("importance", 5)
                // Maps the page's importance number: 1 gives min, 2 or 3 low, 5 high, and any
                // other value, such as 4, default. A missing value reads as 5 and gives high.
                val importance = when (androidImportance) {
                    1 -> NotificationManager.IMPORTANCE_MIN
                    2, 3 -> NotificationManager.IMPORTANCE_LOW
                    5 -> NotificationManager.IMPORTANCE_HIGH
                    else -> NotificationManager.IMPORTANCE_DEFAULT
                }
                val androidVisibility = data.optInt("visibility", NotificationCompat.VISIBILITY_PUBLIC)
                val vibration = data.optBoolean("vibration", true)
                val channel = NotificationChannel(id, name, importance)
                // Only a public request sets the lockscreen visibility; any other value leaves the
                // channel's default.
                if (androidVisibility == NotificationCompat.VISIBILITY_PUBLIC) {
                    channel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                }
                channel.enableVibration(vibration)
                channel.setShowBadge(false)
                // Min and low channels have their sound cleared, so they post silently.
                if (importance <= NotificationManager.IMPORTANCE_LOW) {
                    channel.setSound(null, null)
                }
                notificationManager.createNotificationChannel(channel)
                sendResult(callbackId, "{}", true)
            }
            "schedule" -> {
                // A payload without a notifications array posts nothing and still answers success.
                val notifications = JSONObject(payload.ifBlank { "{}" }).optJSONArray("notifications")
                if (notifications != null) {
                    for (i in 0 until notifications.length()) {
                        val item = notifications.getJSONObject(i)
                        // With no id, the current millis modulo 2_147_483_000 stays below
                        // Int.MAX_VALUE, so toInt never wraps negative. For example, 5_000_000_000
                        // % 2_147_483_000 = 705_034_000. The item's index is added, so the items of one
                        // call get ids of their own.
                        val id = item.optInt("id", (System.currentTimeMillis() % 2_147_483_000L).toInt() + i)
                        val title = item.optString("title", "Example App Alert")
                        val body = item.optString("body", "")
                        val requestedChannelId = item.optString("channelId", "jdg-alerts")
                        // Any channel id other than the two progress names is folded into
                        // "jdg-alerts", so channels made by createChannel under other ids are
                        // never used here.
                        val channelId = if (
                            requestedChannelId == "jdg-progress" ||
                            requestedChannelId == "progress"
                        ) "jdg-progress" else "jdg-alerts"
                        val isProgressChannel = channelId == "jdg-progress"
                        val extra = item.optJSONObject("extra")
                        val jdgUrl = extra?.optString("jdgUrl", "").orEmpty()
                        // A case-insensitive "upload" in the title or body marks the item, which
                        // is then posted without the large logo.
                        val uploadProgress = title.contains("upload", true) || body.contains("upload", true)
                        val timestamp = NotificationHelper.jsonTs(item, extra)

                        // When the helper rejects this title and body within WINDOW_SCHEDULE_MS,
                        // the item is skipped without being marked or posted.
                        if (!NotificationHelper.tryAcquireRecentNotification(activity, title, body, NotificationHelper.WINDOW_SCHEDULE_MS)) continue
                        // The id is recorded before posting, so it stays recorded even if notify
                        // below fails.
                        NotificationHelper.markIdentityDelivered(activity, id)

                        val launchIntent = Intent(activity, MainActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            if (jdgUrl.isNotEmpty()) {
                                putExtra("jdgUrl", jdgUrl)
                                putExtra("url", jdgUrl)
                            }
                        }
                        // The notification id is also the request code; with FLAG_UPDATE_CURRENT,
                        // items sharing an id share one PendingIntent whose extras the latest item
                        // replaces.
                        val pendingIntent = PendingIntent.getActivity(
                            activity,
                            id,
                            launchIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                        )

                        val builder = NotificationCompat.Builder(activity, channelId)
                            .setSmallIcon(R.drawable.ic_stat_branedex)
                            .setColor(0xFF2563EB.toInt())
                            .setContentTitle(title)
                            .setContentText(body)
                            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                            .setWhen(NotificationHelper.displayWhen(timestamp))
                            .setShowWhen(false)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)

                        if (!uploadProgress) {
                            // The app logo is decoded once and cached
                            var logo: Bitmap? = AppResources.logo
                            if (logo == null) {
                                // If decoding throws, logo stays null and the notification goes
                                // without a large icon; since nothing is cached, the decode is
                                // tried again for the next item.
                                logo = try {
                                    BitmapFactory.decodeResource(activity.applicationContext.resources, R.drawable.ic_app_logo)
                                        .also { AppResources.logo = it }
                                } catch (e: Exception) {
                                    null
                                }
                            }
                            if (logo != null) {
                                builder.setLargeIcon(logo)
                            }
                        }

                        // Progress items are set low and silent on the builder, where priority and
                        // sound matter on devices that predate channels.
                        if (isProgressChannel) {
                            builder.setPriority(NotificationCompat.PRIORITY_LOW)
                            builder.setSound(null)
                        } else {
                            builder
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setDefaults(NotificationCompat.DEFAULT_ALL)
                        }

                        try {
                            NotificationManagerCompat.from(activity).notify(id, builder.build())
                        } catch (e: Exception) {
                            // Failures to post are ignored
                        }
                    }
                }
                // The incoming payload is echoed back, not the ids picked, so ids generated from
                // the clock never reach the page.
                sendResult(callbackId, payload.ifBlank { "{}" }, true)
            }
            "cancel" -> {
                val notifications = JSONObject(payload.ifBlank { "{}" }).optJSONArray("notifications")
                if (notifications != null) {
                    for (i in 0 until notifications.length()) {
                        // Items without an id, or with id -1, are skipped.
                        val id = notifications.getJSONObject(i).optInt("id", -1)
                        if (id != -1) notificationManager.cancel(id)
                    }
                }
                sendResult(callbackId, "{}", true)
            }
            else -> sendResult(callbackId, "{}", true)
        }
    }

    fun emitPushEvent(eventName: String, dataJson: String) {
        // Posted to the WebView's thread, since callers include the executor and the Firebase
        // listener.
        webView.post { activity.emitPushEvent(eventName, dataJson) }
    }

    fun sendResult(callbackId: String, json: String, success: Boolean) {
        // Calls made without a callback id get no answer at all.
        if (callbackId.isEmpty()) return
        // The JSON is put inside a single-quoted script string, so backslashes are doubled first,
        // before any escape backslashes are added, then quotes and newlines are escaped and
        // carriage returns dropped. For example, a JSON value holding the two characters \n
        // becomes \\n, which the script string reads back as \n for the page to parse.
        val safeJson = json
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "")
        webView.post {
            webView.evaluateJavascript(
                "window.__jdgResolve&&window.__jdgResolve(${JSONObject.quote(callbackId)},$success,'$safeJson')",
                null,
            )
        }
    }

    companion object {
        /**
         * Volatile so that a write made on one thread is seen by reads on others, such as the read
         * on the executor in push_addListener.
         */
        @Volatile
        var currentFcmToken: String? = null
        @Volatile
        var activeBridge: NotificationBridge? = null
    }

    fun isAppInForeground(): Boolean = ForegroundTracker.isForeground(activity)
}
