/*
 * Feeds messages and tokens straight into the app's Firebase messaging service and checks where
 * they end up. In the background a message must become a tray notification whose tap intent
 * carries its url; with an activity launched it must instead reach the page as a script, and a new
 * token must be stored and emitted to the page.
 */
package com.branedex.software

import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.ForegroundTracker

/** Firebase's messages and tokens, delivered to the app's messaging service. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!
    private val service = Robolectric.setupService(BraneDexFirebaseMessagingService::class.java)

    /**
     * Only the tag differs between calls, so each message can be told apart by its notification
     * id.
     */
    private fun message(tag: String) = RemoteMessage(Bundle().apply {
        putString("title", "Payment")
        putString("body", "Received")
        putString("url", "https://portal.example/p/1")
        putString("tag", tag)
    })

    /**
     * The counter is shared static state, reset so that no earlier launch makes a test look
     * foregrounded.
     */
    @Before
    fun inTheBackground() = ForegroundTracker.startedActivities.set(0)

    @Test
    fun aMessageInTheBackgroundGoesToTheTrayOnceInTenMinutes() {
        service.onMessageReceived(message("pay-1"))
        val posted = shadowOf(manager).getNotification(NotificationHelper.jsIdFor("pay-1"))
        assertEquals("Payment", posted.extras.getString("android.title"))
        assertEquals("https://portal.example/p/1", shadowOf(posted.contentIntent).savedIntent.getStringExtra("jdgUrl"))

        service.onMessageReceived(message("pay-2"))
        // A second message with another tag still leaves one notification in the tray.
        assertEquals(1, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun aMessageInTheForegroundAndANewTokenReachThePage() {
        val activity = launch()
        service.onMessageReceived(message("pay-3"))
        val event = activity.scriptsUntil("pushNotificationReceived").last()
        // Only the prefix is checked, and the script itself is the failure message.
        assertTrue(event, event.startsWith("window.__jdgEmitPush&&window.__jdgEmitPush(\"pushNotificationReceived\",{\"title\":\"Payment\",\"body\":\"Received\""))
        assertEquals(0, shadowOf(manager).allNotifications.size)

        service.onNewToken("token-2")
        assertEquals("token-2", NotificationBridge.currentFcmToken)
        assertEquals("window.__jdgEmitPush&&window.__jdgEmitPush(\"registration\",{\"value\":\"token-2\"})", activity.scriptsUntil("token-2").last())
        // The token is shared state, cleared so it cannot leak into later tests.
        NotificationBridge.currentFcmToken = null
    }
}
