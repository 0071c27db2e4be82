/*
 * Delivers incoming push messages and new registration tokens to the app. Each message's title,
 * body, url and tag are resolved from the notification payload, then the data map, then defaults.
 * While the app is in the foreground and a NotificationBridge is active, the message goes to the
 * JS layer as a JSON event. Otherwise it is de-duplicated by title and body, posted to the tray
 * and recorded as delivered. The bridge, the stored token and the cached logo bitmap are shared
 * state kept in other singletons.
 */
package com.branedex.software

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.HashMap

import org.json.JSONObject

import unnamed.AppResources
import unnamed.ForegroundTracker
import unnamed.NotificationChannels

/**
 * Firebase Messaging service.
 * Receives FCM push notifications and either:
 * - Forwards to JS layer if app is in foreground
 * - Shows native notification if app is in background
 */
class BraneDexFirebaseMessagingService : FirebaseMessagingService() {

    private fun postTrayNotification(title: String, body: String, url: String, tag: String, postedAt: Long = 0L) {
        NotificationChannels.ensureChannel(this)
        // The tag-derived id is both the notification id and the PendingIntent request code, so a
        // repeated tag replaces the earlier notification and, via FLAG_UPDATE_CURRENT, its extras.
        val notifyId = NotificationHelper.jsIdFor(tag)
        val openIntent = Intent(this, MainActivity::class.java).apply {
            // With these flags, an existing MainActivity is brought forward instead of stacking a
            // new instance.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (url.isNotEmpty()) {
                putExtra("jdgUrl", url)
                putExtra("url", url)
            }
        }
        val contentIntent = PendingIntent.getActivity(
            this,
            notifyId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // App logo as large icon, decoded once and cached
        var largeIcon: Bitmap? = AppResources.logo
        // The bitmap is decoded only on a cache miss; if decoding throws, the notification has no
        // large icon and the next call tries again.
        if (largeIcon == null) {
            largeIcon = try {
                BitmapFactory.decodeResource(applicationContext.resources, R.drawable.ic_app_logo)
                    .also { AppResources.logo = it }
            } catch (e: Exception) {
                null
            }
        }
        val builder = NotificationCompat.Builder(this, "jdg-alerts")
            .setSmallIcon(R.drawable.ic_stat_branedex)
            .setLargeIcon(largeIcon)
            .setColor(0xFF2563EB.toInt())
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setWhen(NotificationHelper.displayWhen(postedAt))
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        try {
            // A SecurityException here is swallowed, so the notification is simply not shown.
            NotificationManagerCompat.from(this).notify(notifyId, builder)
        } catch (e: SecurityException) {
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The data map is copied into a HashMap, which the JSONObject(Map) constructor accepts
        // below.
        val data           = HashMap(remoteMessage.data)
        val notification   = remoteMessage.notification

        val title = notification?.title ?: data["title"] ?: "Portal App"
        val body  = notification?.body  ?: data["body"]  ?: ""
        val url   = data["url"] ?: ""
        // Without a tag, the timestamp gives each message its own id, so untagged messages don't
        // replace each other.
        val tag   = data["tag"] ?: "jdg-fcm-${System.currentTimeMillis()}"

        // A numeric "ts" data field wins; a missing or non-numeric one falls back to the server's
        // sent time.
        val sentAtMillis = data["ts"]?.toLongOrNull() ?: remoteMessage.sentTime

        val isInForeground = ForegroundTracker.isForeground(this)
        val bridge         = NotificationBridge.activeBridge

        // Foreground: forward to JS layer while the app is alive in memory.
        if (isInForeground && bridge != null) {
            val eventData = JSONObject().apply {
                put("title", title)
                put("body",  body)
                put("data",  JSONObject(data as Map<*, *>))
            }
            bridge.emitPushEvent("pushNotificationReceived", eventData.toString())
            // Returning here keeps a forwarded message out of the tray.
            return
        }

        // Background: show OS notification unless the same one was shown recently.
        if (!NotificationHelper.tryAcquireRecentNotification(this, title, body, NotificationHelper.WINDOW_FCM_MS)) {
            return
        }

        postTrayNotification(title, body, url, tag, sentAtMillis)
        NotificationHelper.markIdentityDelivered(this, NotificationHelper.jsIdFor(tag))
    }

    override fun onNewToken(token: String) {
        // The token is stored even with no active bridge, so it can be read later.
        NotificationBridge.currentFcmToken = token
        val bridge = NotificationBridge.activeBridge
        if (bridge != null) {
            bridge.emitPushEvent("registration", JSONObject().apply { put("value", token) }.toString())
        }
    }
}
