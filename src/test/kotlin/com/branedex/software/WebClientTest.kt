/*
 * Checks what MainActivity's WebView clients and page bridge do with the page's requests. A local
 * HttpServer on a system-chosen port replies with the test's PNG bytes at /photo.jpg and with 404
 * everywhere else, so fetched images and failed fetches can be tested offline. Saved photos are
 * read back from the inserts the content resolver recorded, and work on background threads is
 * awaited with waitFor on a toast text or an insert count. Other tests cover links, downloads,
 * fullscreen video, permission requests, a crashed renderer and the cookie backup.
 */
package com.branedex.software

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.net.InetSocketAddress

/** What the WebView's clients do with the page's links, downloads, video, permissions and renderer. */
@RunWith(RobolectricTestRunner::class)
class WebClientTest {
    /**
     * JUnit builds a new instance per test, so each test gets a freshly launched activity and
     * server.
     */
    private val activity = launch()
    /**
     * These are getters rather than stored values because the renderer test replaces the WebView,
     * and they must read the current one.
     */
    private val webView get() = activity.webView
    private val client get() = shadowOf(webView).webViewClient
    private val chrome get() = shadowOf(webView).webChromeClient
    private val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGNgYGD4DwABBAEAwS2OUAAAAABJRU5ErkJggg=="
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val found = exchange.requestURI.path == "/photo.jpg"
            val reply = if (found) java.util.Base64.getDecoder().decode(png) else ByteArray(0)
            // A length of -1 sends no body with the 404; for 200 it is the exact byte count.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) reply.size.toLong() else -1)
            exchange.responseBody.use { it.write(reply) }
        }
        start()
    }
    private val host = "http://127.0.0.1:${server.address.port}"

    @After
    fun stopServer() = server.stop(0)

    /**
     * A main-frame GET whose gesture flag can be switched off to mimic a navigation the user did
     * not tap.
     */
    private fun request(url: String, gesture: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = gesture
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * True means the app handled the URL itself, and false means the WebView should load it.
     */
    private fun open(url: String, gesture: Boolean = true) = client.shouldOverrideUrlLoading(webView, request(url, gesture))

    private val saved get() = shadowOf(activity.contentResolver).insertStatements.map { it.contentValues }

    private fun waitForToast(text: String) = waitFor("the toast $text") { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun photosFromThePageAreSavedToTheGallery() {
        val bridge = shadowOf(webView).getJavascriptInterface("BraneDexBridge") as NotificationBridge
        // The name carries ../, yet the stored display name only has to end with _shot.png.
        bridge.saveBase64File("data:image/png;base64,$png", "image/png", "../shot.png")
        waitForToast("Photo saved to Gallery!")
        val first = saved.single()
        assertTrue(first.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith("_shot.png"))
        assertEquals("image/png", first.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Pictures/Kestrel", first.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))

        assertTrue(open("data:image/png;base64,$png"))
        waitFor("the data link's photo") { saved.size == 2 }

        // An http image URL is fetched from the local server and stored under the last part of its
        // path.
        assertTrue(open("$host/photo.jpg"))
        waitFor("the fetched photo") { saved.size == 3 }
        assertTrue(saved[2].getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith("photo.jpg"))

        // A long press on an image saves it; elsewhere it does nothing.
        val hit = ReflectionHelpers.callConstructor(WebView.HitTestResult::class.java)
        shadowOf(webView).setHitTestResult(hit)
        val longPress = shadowOf(webView).onLongClickListener
        // Before the hit result is typed as an image, a long press is left unhandled.
        assertFalse(longPress.onLongClick(webView))
        hit.setType(WebView.HitTestResult.IMAGE_TYPE)
        hit.setExtra("data:image/png;base64,$png")
        assertTrue(longPress.onLongClick(webView))
        waitFor("the long-pressed photo") { saved.size == 4 }
    }

    @Test
    fun otherFilesGoToTheDownloadManagerAndFailuresFallBack() {
        shadowOf(webView).downloadListener.onDownloadStart("$host/report.pdf", "agent", "attachment; filename=report.pdf", "application/pdf", 10)
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // One PDF download enqueues exactly one DownloadManager request.
        assertEquals(1, downloads.requestCount)
        waitForToast("Downloading file...")

        // The server answers 404 for this image, and the test then expects the URL to be handed to
        // the page as a fetch that includes its credentials.
        assertTrue(open("$host/missing.jpg"))
        val script = activity.scriptsUntil("missing.jpg").last()
        assertTrue(script, script.contains("fetch('$host/missing.jpg', { credentials: 'include' })"))

        open("data:image/png;base64")
        waitForToast("Invalid image data.")
    }

    @Test
    fun linksStayInTheAppOrOpenOutside() {
        shadowOf(activity).clearNextStartedActivities()
        // Portal links stay in the WebView, and so does a foreign link without a gesture.
        assertFalse(open("https://portal.example/orders"))
        assertFalse(open("https://example.org/", gesture = false))
        assertNull(shadowOf(activity).nextStartedActivity)

        // The app handles each of these and sends it out as ACTION_VIEW with the URL unchanged.
        for (url in listOf("mailto:help@portal.example", "tel:123", "https://accounts.google.com/o/oauth2", "https://example.org/", "https://shop.example/checkout/pay")) {
            assertTrue(url, open(url))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }

        // An intent: URL naming a zxing scheme, a package and a percent-encoded
        // browser_fallback_url.
        val link = "intent://scan/#Intent;scheme=zxing;package=com.scanner;S.browser_fallback_url=https%3A%2F%2Fportal.example%2Ffallback;end"
        assertTrue(open(link))
        // With nothing installed to handle it, a fallback on the portal host loads in the WebView
        // and nothing starts.
        assertEquals("https://portal.example/fallback", shadowOf(webView).lastLoadedUrl)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(open(link.replace("portal.example", "example.org")))
        // A fallback on a foreign host opens outside instead, while the WebView keeps its last
        // URL.
        assertEquals("https://example.org/fallback", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals("https://portal.example/fallback", shadowOf(webView).lastLoadedUrl)

        val scanner = ComponentName("com.scanner", "com.scanner.Scan")
        val packages = shadowOf(activity.packageManager)
        // Once an activity handles zxing views, the intent resolves and is started with its
        // package.
        packages.addActivityIfNotPresent(scanner)
        packages.addIntentFilterForActivity(scanner, IntentFilter(Intent.ACTION_VIEW).apply {
            addDataScheme("zxing"); addCategory(Intent.CATEGORY_BROWSABLE); addCategory(Intent.CATEGORY_DEFAULT)
        })
        assertTrue(open(link))
        assertEquals("com.scanner", shadowOf(activity).nextStartedActivity.`package`)

        assertTrue(open("blob:https://portal.example/1"))
        // A blob: link becomes a fetch script run in the page, with each slash of the URL escaped
        // as \/.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("fetch(\"blob:https:\\/\\/portal.example\\/1\")"))
    }

    @Test
    fun fullscreenVideoCoversTheScreenUntilItIsLeft() {
        val video = View(activity)
        var released = 0
        // A fake video whose callback counts how often the app releases it.
        chrome.onShowCustomView(video) { released++ }
        assertSame(video, activity.customViewContainer.getChildAt(0))
        assertEquals(View.VISIBLE, activity.customViewContainer.visibility)
        assertEquals(View.GONE, activity.swipeRefreshLayout.visibility)

        var second = 0
        // While one video is shown, a second one is released at once and never added.
        chrome.onShowCustomView(View(activity)) { second++ }
        assertEquals(1, second)
        assertEquals(1, activity.customViewContainer.childCount)

        chrome.onHideCustomView()
        // Hiding releases the first video exactly once and restores the page.
        assertEquals(1, released)
        assertEquals(0, activity.customViewContainer.childCount)
        assertEquals(View.VISIBLE, activity.swipeRefreshLayout.visibility)
        assertNull(activity.customView)
    }

    @Test
    fun webPermissionRequestsAreDenied() {
        var denied = false
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://portal.example")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            // Any grant fails the test, so only deny may be called.
            override fun grant(resources: Array<out String>?) = throw AssertionError("granted")
            override fun deny() { denied = true }
        })
        assertTrue(denied)
    }

    @Test
    fun aDeadRendererIsReplacedAndThePageLoadsAgain() {
        val dead = webView
        // Starting and loading a page gives the app a URL to restore after the crash.
        client.onPageStarted(dead, "https://portal.example/orders", null)
        dead.loadUrl("https://portal.example/orders")
        val crash = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true tells the system that the app dealt with the crash, so the app process is
        // not killed.
        assertTrue(client.onRenderProcessGone(dead, crash))
        // The replacement only shows after a main-looper pass.
        idleFor(10)
        assertNotSame(dead, webView)
        assertSame(activity.findViewById(R.id.webViewContainer), webView.parent)
        assertNull(dead.parent)
        assertEquals("https://portal.example/orders", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("BraneDexBridge") is NotificationBridge)
    }

    @Test
    fun cookiesAreKeptAndRestoredAtTheNextStart() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie("https://webapp.example", "sid=abc")
        // A finished page load copies the cookie string into shared preferences.
        client.onPageFinished(webView, "https://webapp.example")
        val backup = activity.getSharedPreferences("branedex_persistent_cookies", 0)
        assertEquals("sid=abc", backup.getString("all_cookies_10yr", null))

        cookies.setCookie("https://webapp.example", "theme=dark")
        // Pausing a second activity saves the backup again, now holding both cookies.
        org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().pause()
        assertEquals("sid=abc; theme=dark", backup.getString("all_cookies_10yr", null))

        cookies.removeAllCookies(null)
        launch()
        assertTrue(cookies.getCookie(CookieHelper.DEFAULT_URL).contains("sid=abc"))
        // A cookie the server changed since the backup stays as the server set it.
        cookies.setCookie(CookieHelper.DEFAULT_URL, "sid=new")
        launch()
        assertTrue(cookies.getCookie(CookieHelper.DEFAULT_URL).contains("sid=new"))
        // The expiry string must contain the year ten years from now, with a space on each side.
        val year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 10
        assertTrue(CookieHelper.get10YearExpiryDateString().contains(" $year "))
    }
}
