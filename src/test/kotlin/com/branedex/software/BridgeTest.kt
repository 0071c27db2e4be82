/*
 * Drives the JavaScript bridge under Robolectric the way the page does. Each call goes through
 * NotificationBridge.invoke with a fresh callback id, and the answer is the last script that
 * scriptsUntil returns for that id. The tests cover the injected bridge script, local notification
 * scheduling with its dedupe and cancel paths, the permission request round trip, and the push
 * calls with Firebase set up but no way to register.
 */
package com.branedex.software

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.MainWebViewClient

/** The page's calls into BraneDexBridge, made as the page's bridge script makes them. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * Each test instance launches its own activity; the bridge is the object registered on its
     * WebView under the page's interface name.
     */
    private val activity = launch()
    private val bridge = shadowOf(activity.webView).getJavascriptInterface("BraneDexBridge") as NotificationBridge
    private val manager = activity.getSystemService(NotificationManager::class.java)!!
    private val notifications = shadowOf(manager)
    /**
     * Counter behind the callback ids, so within one test they run jdg1, jdg2 and so on.
     */
    private var seq = 0

    /** Calls [action] as the page does and gives back the page's answer. */
    private fun call(action: String, payload: String = "{}"): String {
        val id = "jdg${++seq}"
        // invoke returns true when the call is accepted; the answer itself arrives later as an
        // evaluated script.
        assertTrue(bridge.invoke(action, payload, id))
        // The last script that contains the quoted id is the resolve call for this request.
        return activity.scriptsUntil("\"$id\"").last()
    }

    @After
    fun clearFirebase() = FirebaseApp.clearInstancesForTest()

    @Test
    fun thePageScriptResolvesWhatTheBridgeAnswers() {
        // Starting a page load makes the WebViewClient inject the bridge script, so it must be the
        // last script evaluated.
        shadowOf(activity.webView).webViewClient.onPageStarted(activity.webView, "https://webapp.example", null)
        assertEquals(MainWebViewClient.BRIDGE_SCRIPT, shadowOf(activity.webView).lastEvaluatedJavascript)
        assertTrue("window.__jdgResolve = resolve;" in MainWebViewClient.BRIDGE_SCRIPT)
        // No call comes before this one, so its id is jdg1; the answer has the form resolve(id,
        // success, JSON in single quotes).
        assertEquals("window.__jdgResolve&&window.__jdgResolve(\"jdg1\",true,'{\"display\":\"granted\"}')", call("checkPermissions"))
    }

    @Test
    fun localNotificationsArePostedDeduplicatedAndCancelled() {
        // An importance of 2 is the platform's IMPORTANCE_LOW value, which the created channel
        // keeps.
        assertTrue("{}" in call("createChannel", """{"id":"orders","name":"Orders","importance":2}"""))
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("orders").importance)

        val two = """{"notifications":[{"id":11,"title":"Order","body":"Paid","extra":{"jdgUrl":"https://portal.example/o/11"}},{"id":12,"title":"Upload","body":"Done","channelId":"progress"}]}"""
        assertTrue(call("schedule", two).contains("Order"))
        assertEquals("Order", notifications.getNotification(11).extras.getString("android.title"))
        assertEquals("jdg-progress", notifications.getNotification(12).channelId)
        // The tap intent carries the item's extra jdgUrl, which is how a tapped notification opens
        // a page.
        val open = shadowOf(notifications.getNotification(11).contentIntent).savedIntent
        assertEquals("https://portal.example/o/11", open.getStringExtra("jdgUrl"))

        // The same title and body again within 15 s posts nothing.
        call("schedule", """{"notifications":[{"id":13,"title":"Order","body":"Paid"}]}""")
        // Id 13 repeats the title and body of id 11, so it is dropped and the count stays at the
        // two posted above.
        assertEquals(2, notifications.allNotifications.size)

        // The entry without an id does not stop id 11 from being cancelled.
        call("cancel", """{"notifications":[{"id":11},{}]}""")
        assertEquals(listOf(12), manager.activeNotifications.map { it.id })
        call("push_removeAllDeliveredNotifications")
        assertEquals(0, manager.activeNotifications.size)

        // Items without ids each get their own; a malformed payload is answered as a failure.
        call("schedule", """{"notifications":[{"title":"A","body":"1"},{"title":"B","body":"2"}]}""")
        assertEquals(2, manager.activeNotifications.size)
        // A payload that is not JSON is answered with success false and an empty object.
        assertTrue(call("schedule", "{bad").endsWith(",false,'{}')"))
    }

    @Test
    fun aPermissionRequestIsAnsweredWhenTheUserHasChosen() {
        // No prompt at start (one was shown within the hour), so the page's request is the only one.
        val prefs = activity.getSharedPreferences("branedex_notification_permission_prefs", Context.MODE_PRIVATE)
        // Storing a prompt time of now keeps the app from showing its own prompt when the next
        // activity launches.
        prefs.edit().putLong("last_notification_prompt_time", System.currentTimeMillis()).commit()
        val page = launch()
        // With notifications disabled, the page's request has to go to the system permission
        // dialog.
        notifications.setNotificationsEnabled(false)
        val pageBridge = shadowOf(page.webView).getJavascriptInterface("BraneDexBridge") as NotificationBridge
        pageBridge.invoke("requestPermissions", "{}", "ask")
        // The request is not made at once, so the test waits until the activity holds the page's
        // callback id.
        waitFor("the permission request") { page.permissionCallbackId == "ask" }
        val request = shadowOf(page).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())

        // The simulated grant answers the pending id and stores the grant in the permission
        // preferences.
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue("\"ask\",true,'{\"display\":\"granted\"}'" in page.scriptsUntil("\"ask\"").last())
        assertTrue(prefs.getBoolean("is_notification_granted", false))
    }

    @Test
    fun pushCallsAnswerThePageAndRegistrationFailsWithoutPlayServices() {
        // Starts Firebase through its content provider, so the push calls find an initialised app.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        call("createChannel", """{"id":"parcels","name":"Parcels","importance":2}""")
        call("schedule", """{"notifications":[{"id":21,"title":"Parcel","body":"Sent"},{"id":22,"title":"Parcel","body":"Here"}]}""")
        // The channel created above is listed with its fields in exactly this order.
        assertTrue("{\"id\":\"parcels\",\"name\":\"Parcels\",\"importance\":2,\"visibility\":1,\"vibration\":true}" in call("push_listChannels"))
        // Both delivered items are listed, each with an empty tag since none was given.
        assertTrue("[{\"id\":21,\"tag\":\"\",\"title\":\"Parcel\",\"body\":\"Sent\"},{\"id\":22,\"tag\":\"\",\"title\":\"Parcel\",\"body\":\"Here\"}]" in call("push_getDeliveredNotifications"))
        assertTrue("true,'{}'" in call("push_deleteChannel", """{"id":"parcels"}"""))
        assertEquals(null, manager.getNotificationChannel("parcels"))

        // Registration cannot get a token here, so the page first gets a registrationError event
        // and then a failed answer for id reg.
        bridge.invoke("push_register", "{}", "reg")
        val scripts = activity.scriptsUntil("\"reg\"")
        assertTrue(scripts.any { it.startsWith("window.__jdgEmitPush&&window.__jdgEmitPush(\"registrationError\",{\"error\":") })
        assertTrue("\"reg\",false" in scripts.last())

        // A registration listener added after the token came gets it at once.
        NotificationBridge.currentFcmToken = "token-1"
        bridge.invoke("push_addListener", """{"event":"registration"}""", "listen")
        // Adding the listener emits the registration event with the known token before the answer
        // for id listen arrives.
        assertTrue(activity.scriptsUntil("\"listen\"").any { it == "window.__jdgEmitPush&&window.__jdgEmitPush(\"registration\",{\"value\":\"token-1\"})" })
        // The token is static and shared by every test in the process, so it is set back to null.
        NotificationBridge.currentFcmToken = null
    }
}
