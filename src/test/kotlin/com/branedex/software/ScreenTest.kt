/*
 * Launches MainActivity under Robolectric and checks its screen: the splash sequence, which start
 * URL an intent may choose, the offline screen and its two ways back, pull-to-refresh, the order
 * of back presses, file picking, and the system bars with their insets. Tests call the WebView's
 * shadowed clients directly and advance the main looper's clock with idleFor to run delayed steps,
 * and each test launches its own activity.
 */
package com.branedex.software

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @Test
    fun opensTheWebAppWithTheSplashThenTheSpinnerThenThePage() {
        val activity = launch()
        assertEquals("https://webapp.example", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.splashLogo.visibility)
        assertEquals(View.GONE, activity.splashSpinner.visibility)

        // After 1500 ms the logo gives way to the spinner.
        idleFor(1500)
        assertEquals(View.GONE, activity.splashLogo.visibility)
        assertEquals(View.VISIBLE, activity.splashSpinner.visibility)

        // Progress 35 followed by 500 ms is enough for the overlay to go; lower values are not
        // checked.
        shadowOf(activity.webView).webChromeClient.onProgressChanged(activity.webView, 35)
        idleFor(500)
        assertEquals(View.GONE, activity.splashOverlay.visibility)
    }

    @Test
    fun startsAtTheUrlOfItsIntent() {
        // With both extras present, jdgUrl wins over url.
        val main = Intent(Intent.ACTION_MAIN).putExtra("jdgUrl", "https://portal.example/a").putExtra("url", "https://portal.example/b")
        assertEquals("https://portal.example/a", shadowOf(launch(main).webView).lastLoadedUrl)
        val byUrl = Intent(Intent.ACTION_MAIN).putExtra("url", "https://portal.example/b")
        assertEquals("https://portal.example/b", shadowOf(launch(byUrl).webView).lastLoadedUrl)
        // A url on example.org is ignored, and the default web app address loads instead.
        val foreign = Intent(Intent.ACTION_MAIN).putExtra("url", "https://example.org/inbox")
        assertEquals("https://webapp.example", shadowOf(launch(foreign).webView).lastLoadedUrl)
    }

    @Test
    fun showsTheOfflineScreenAndLoadsAgainOnRetryOrWhenTheNetworkIsBack() {
        val cm = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // Saved so the network can be restored later in the test.
        val online = cm.activeNetworkInfo
        // With no active network, the activity shows the offline screen at launch and loads
        // nothing.
        shadowOf(cm).setActiveNetworkInfo(null)
        val activity = launch(Intent(Intent.ACTION_MAIN).putExtra("url", "https://portal.example/inbox?page=3"))
        assertEquals(View.VISIBLE, activity.offlineScreen.visibility)
        assertEquals(View.GONE, activity.splashOverlay.visibility)
        assertNull(shadowOf(activity.webView).lastLoadedUrl)

        // Retry while still offline loads nothing.
        activity.btnRetry.performClick()
        assertNull(shadowOf(activity.webView).lastLoadedUrl)

        shadowOf(cm).setActiveNetworkInfo(online)
        // Calls every registered network callback as if the network came back; this only has an
        // effect if the activity registered one.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        idleFor(10)
        assertEquals(View.GONE, activity.offlineScreen.visibility)
        // Once online, the launch intent's URL loads with its query intact, not the default
        // address.
        assertEquals("https://portal.example/inbox?page=3", shadowOf(activity.webView).lastLoadedUrl)

        // A main-frame load error shows the screen again, and Retry loads the page again.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://webapp.example")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // A host lookup failure on the main frame brings the offline screen back.
        shadowOf(activity.webView).webViewClient.onReceivedError(activity.webView, request, error)
        assertEquals(View.VISIBLE, activity.offlineScreen.visibility)
        activity.btnRetry.performClick()
        assertEquals(View.GONE, activity.offlineScreen.visibility)
        // The overlay returning shows that Retry started a new load.
        assertEquals(View.VISIBLE, activity.splashOverlay.visibility)
    }

    /**
     * Drags one finger down the layout: down at y 10, then 50 moves from y 20 to 1000 in 20 px
     * steps, each stamped 20 ms after the last, then up at 1100 ms, then 1000 ms of looper time
     * for the spinner to settle.
     */
    private fun pull(activity: MainActivity) {
        val layout = activity.swipeRefreshLayout
        val t = SystemClock.uptimeMillis()
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 10f, 0))
        for (y in 20..1000 step 20) layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100f, y.toFloat(), 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 100f, 1000f, 0))
        idleFor(1000)
    }

    @Test
    fun pullToRefreshReloadsOnlyAtTheTopOfThePage() {
        val activity = launch()
        val layout = activity.swipeRefreshLayout
        // Scrolled 300 px down, the same drag must not start a refresh.
        activity.webView.scrollTo(0, 300)
        pull(activity)
        assertFalse(layout.isRefreshing)

        activity.webView.scrollTo(0, 0)
        pull(activity)
        assertTrue(layout.isRefreshing)
        // The spinner's end animation, which calls the listener, does not run here.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(layout, "mListener").onRefresh()
        // The refresh listener reloads the WebView once.
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
        // A finished page load turns the spinner off again.
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, "https://webapp.example")
        assertFalse(layout.isRefreshing)
    }

    @Test
    fun backLeavesVideoThenGoesBackInHistoryThenCloses() {
        val activity = launch()
        val video = View(activity)
        var hidden = false
        // A fake fullscreen view whose hide callback records that the app dismissed it.
        shadowOf(activity.webView).webChromeClient.onShowCustomView(video) { hidden = true }
        shadowOf(activity.webView).setCanGoBack(true)

        // The first back press only leaves the video and leaves history untouched.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(hidden)
        assertEquals(0, shadowOf(activity.webView).goBackInvocations)

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // With no history left, back closes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aNotificationLinkLoadsInTheRunningActivity() {
        // setup runs the lifecycle through resume, so newIntent reaches a running activity as a
        // notification tap would.
        val controller = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.newIntent(Intent().putExtra("url", "https://portal.example/item/7"))
        assertEquals("https://portal.example/item/7", shadowOf(controller.get().webView).lastLoadedUrl)
        controller.newIntent(Intent().putExtra("url", "https://example.org/item/8"))
        // A new intent with a url on another host is ignored, and the current page stays.
        assertEquals("https://portal.example/item/7", shadowOf(controller.get().webView).lastLoadedUrl)
    }

    @Test
    fun theFileChooserHandsThePickedFilesToThePage() {
        val activity = launch()
        val answers = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers.add(it) }
        val chrome = shadowOf(activity.webView).webChromeClient
        // Returning true tells the WebView that the app kept the callback and will answer it
        // later.
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, null))
        // The chooser was started for a result, and its intent is handed back through
        // receiveResult.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, picker.action)

        val two = Intent().apply {
            // Two picked files arrive as ClipData items, the form a multi-select result takes.
            clipData = ClipData.newRawUri("", Uri.parse("content://files/1")).apply { addItem(ClipData.Item(Uri.parse("content://files/2"))) }
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, two)
        assertArrayEquals(arrayOf(Uri.parse("content://files/1"), Uri.parse("content://files/2")), answers.last())

        chrome.onShowFileChooser(activity.webView, callback, null)
        // A cancelled pick must still answer, with null, so the page is not left waiting.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(2, answers.size)
        assertNull(answers.last())
        // The stored callback is cleared once it has been answered.
        assertNull(activity.fileChooserCallback)
    }

    @Test
    fun contentLiesBehindWhiteBarsWithDarkIconsPaddedByTheirInsets() {
        val activity = launch()
        val bars = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        // Light bar appearance means dark icons over the white bars.
        assertTrue(bars.isAppearanceLightStatusBars)
        assertTrue(bars.isAppearanceLightNavigationBars)
        // Android 15 lays the content edge to edge: the bars are clear over the white root.
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        assertEquals(Color.TRANSPARENT, activity.window.navigationBarColor)
        // Bars of 24 px at the top and 48 at the bottom must come back as the root's padding.
        val insets = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build()
        ViewCompat.dispatchApplyWindowInsets(activity.rootContainer, insets)
        assertEquals(24, activity.rootContainer.paddingTop)
        assertEquals(48, activity.rootContainer.paddingBottom)
    }
}
