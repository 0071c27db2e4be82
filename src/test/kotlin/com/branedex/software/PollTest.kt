/*
 * Runs the background notification poll against a local HTTP server on a free port. The portal URL
 * in preferences points at that server, each request is recorded with its method, URI and Cookie
 * header, and only /api/notifications returns items. The tests cover the job service, the boot and
 * alarm receivers that rearm the poll, every response shape the parser reads, and the rules for
 * seen items, times and trimming the seen set. ForegroundTracker's count is reset before each
 * test, because the poll posts nothing while it is above zero.
 */
package com.branedex.software

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.json.JSONObject
import unnamed.ForegroundTracker
import unnamed.NotificationItem
import java.net.InetSocketAddress

/** The background poll of the portal's notification endpoints, against a local server. */
@RunWith(RobolectricTestRunner::class)
class PollTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val prefs = app.getSharedPreferences("branedex_notifications_prefs", Context.MODE_PRIVATE)
    private val requests = mutableListOf<String>()
    private var items = """{"data":{"notifications":[{"id":5,"title":"New order","body":"#42","url":"https://portal.example/o/42"}]}}"""
    /**
     * Port 0 lets the system pick a free port, which is read back below to build the portal URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Only the last endpoint answers; the others give "0", as a portal without them does.
        createContext("/") { exchange ->
            requests.add("${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestHeaders.getFirst("Cookie")}")
            // Every other path answers 0, which the parser reads as no items.
            val reply = (if (exchange.requestURI.path == "/api/notifications") items else "0").toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        start()
    }
    private val portal = "http://127.0.0.1:${server.address.port}"

    @Before
    fun pointThePollAtTheLocalServer() {
        // A count left over from another test would make the poll think the app is in the
        // foreground.
        ForegroundTracker.startedActivities.set(0)
        // The poll reads its base URL from this preference, which sends it to the local server.
        prefs.edit().putString(NotificationHelper.KEY_PORTAL_URL, portal).commit()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun runJob() {
        val service = Robolectric.setupService(NotificationPollJobService::class.java)
        // onStartJob returns true because the work goes on after it returns, so the test waits for
        // jobFinished.
        assertTrue(service.onStartJob(null))
        waitFor("the job's end") { shadowOf(service).getIsJobFinished() }
    }

    @Test
    fun theJobPostsNewItemsOnceWithTheSavedCookiesAndOnlyInTheBackground() {
        // The WebView's cookie for the portal has to be sent with every request.
        CookieManager.getInstance().setCookie(portal, "session=abc")
        runJob()
        // Each endpoint is tried with GET and then POST, in this order, before the one that
        // answers.
        assertEquals(listOf(
            "GET /wp-admin/admin-ajax.php?action=branedex_notif_pull session=abc",
            "POST /wp-admin/admin-ajax.php?action=branedex_notif_pull session=abc",
            "GET /wp-admin/admin-ajax.php?action=branedex_get_notifications session=abc",
            "POST /wp-admin/admin-ajax.php?action=branedex_get_notifications session=abc",
            "GET /api/notifications session=abc"), requests)
        val posted = shadowOf(manager).getNotification(5)
        assertEquals("New order", posted.extras.getString("android.title"))
        // The item's url becomes the jdgUrl extra of the tap intent.
        assertEquals("https://portal.example/o/42", shadowOf(posted.contentIntent).savedIntent.getStringExtra("jdgUrl"))

        runJob()
        // The second run finds item 5 already seen, so nothing new is posted.
        assertEquals(1, shadowOf(manager).allNotifications.size)

        // A bare array is read as well; a started-activity count of 1 then keeps item 6 from being
        // posted.
        items = """[{"id":6,"title":"Another","body":"one"}]"""
        ForegroundTracker.startedActivities.set(1)
        runJob()
        assertNull(shadowOf(manager).getNotification(6))
    }

    @Test
    fun theAlarmAndBootReceiversRearmTheChainAndPoll() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val jobs = app.getSystemService(JobScheduler::class.java)!!
        // Any other action is ignored and schedules no alarm.
        NotificationBootReceiver().onReceive(app, Intent("android.intent.action.SOMETHING_ELSE"))
        assertNull(alarms.nextScheduledAlarm)

        NotificationBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Boot schedules the periodic job under this id and one alarm, and then polls at once.
        assertEquals(2026, jobs.allPendingJobs.single().id)
        assertEquals(1, alarms.scheduledAlarms.size)
        waitFor("the boot poll") { shadowOf(manager).getNotification(5) != null }

        items = """[{"id":7,"title":"Later","body":"item"}]"""
        // The poll alarm sets the next alarm, so the count stays at one, and then polls.
        NotificationPollReceiver().onReceive(app, Intent("com.branedex.software.ACTION_POLL_NOTIFICATIONS"))
        assertEquals(1, alarms.scheduledAlarms.size)
        waitFor("the alarm poll") { shadowOf(manager).getNotification(7) != null }
    }

    @Test
    fun itemsAreReadFromEachShapeThePortalGives() {
        val one = """{"id":3,"title":"T","body":"B"}"""
        // A bare array, the three wrapper keys, data holding items, and a single object all give
        // the same item; a missing url and ts become empty and 0.
        for (shape in listOf("[$one]", """{"notifications":[$one]}""", """{"items":[$one]}""", """{"data":[$one]}""", """{"data":{"items":[$one]}}""", one)) {
            assertEquals(shape, listOf(NotificationItem(3, "T", "B", "", 0L)), NotificationHelper.parseNotifications(shape))
        }
        // subject and message stand in for title and body, the extra's jdgUrl wins over url, a ts
        // in seconds is scaled to milliseconds, and the item with an empty title is dropped.
        val item = NotificationHelper.parseNotifications("""[{"subject":"S","message":"M","tag":"a","url":"u1","extra":{"jdgUrl":"u2"},"ts":"1700000000"},{"title":""}]""")
        assertEquals(listOf(NotificationItem(98, "S", "M", "u2", 1_700_000_000_000L)), item)
        // A negative id is replaced by the title's hash XOR the body's hash.
        assertEquals("T".hashCode() xor "B".hashCode(), NotificationHelper.parseItem(JSONObject("""{"id":-1,"title":"T","body":"B"}"""))!!.id)
        // Truncated JSON gives an empty list instead of an exception.
        assertTrue(NotificationHelper.parseNotifications("""[{"title": """).isEmpty())
        assertTrue(NotificationHelper.parseNotifications("0").isEmpty())
    }

    @Test
    fun seenItemsAndTimesFollowTheirRules() {
        val item = NotificationItem(9, "T", "B", "", 0L)
        // An item is taken the first time. The same id with another title is refused, and so is
        // another id with the same title and body, but a new id with new content is taken.
        assertTrue(NotificationHelper.tryAcquirePollNotification(app, item))
        assertFalse(NotificationHelper.tryAcquirePollNotification(app, item.copy(title = "other")))
        assertFalse(NotificationHelper.tryAcquirePollNotification(app, item.copy(id = 10)))
        assertTrue(NotificationHelper.tryAcquirePollNotification(app, item.copy(id = 10, body = "new")))

        val now = System.currentTimeMillis()
        // A time up to 3 minutes ahead is kept, one 10 minutes ahead falls back to about now, and
        // one 8 days back is moved up to now or later.
        assertEquals(now + 180_000, NotificationHelper.whenTimestamp(now + 180_000))
        assertTrue(NotificationHelper.whenTimestamp(now + 600_000) < now + 1000)
        assertTrue(NotificationHelper.whenTimestamp(now - 8L * 24 * 3600 * 1000) >= now)
        assertEquals(1_700_000_000_000L, NotificationHelper.normalizeServerTs(1_700_000_000L))

        val seen = (1..201).map { "k$it|$it" }.toSet()
        // Of 201 keys the stored set keeps the 100 with the highest numbers, 102 to 201.
        NotificationHelper.persistSeenSet(prefs, seen)
        assertEquals((102..201).map { "k$it|$it" }.toSet(), prefs.getStringSet("seen_notif_ids", null))

        // Ids age like content keys: the trim that the last item sets off keeps its id.
        (1..50).forEach { assertTrue(NotificationHelper.tryAcquirePollNotification(app, item.copy(id = 100 + it, title = "t$it"))) }
        // The short sleep gives the last item a later time than the fifty before it.
        Thread.sleep(2)
        assertTrue(NotificationHelper.tryAcquirePollNotification(app, item.copy(id = 300, title = "last")))
        // Refused because id 300 survived the trim.
        assertFalse(NotificationHelper.tryAcquirePollNotification(app, item.copy(id = 300, title = "last, edited")))
    }
}
