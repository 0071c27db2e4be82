/*
 * Tests standalone pieces under Robolectric: the application giving a secondary process its own
 * WebView data directory suffix, the splash spinner's size, animation and drawing, the
 * SecurityHelper rules, the stored-data and state-read helpers, small reflection and notification
 * helpers, and the NestedScrollView accessibility delegate's paging. Each test builds the objects
 * it needs itself.
 */
package com.branedex.software

import android.animation.ValueAnimator
import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction as Action
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.widget.NestedScrollView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowApplication
import org.robolectric.util.ReflectionHelpers
import unnamed.FileSource
import unnamed.JavaClassReference
import unnamed.NestedScrollViewAccessibilityDelegate
import unnamed.NotificationActions
import unnamed.ReadFailure
import unnamed.State
import unnamed.StateStore
import unnamed.VersionSource
import unnamed.readStateBlock
import java.io.File
import java.io.IOException

/** The app process, the spinner view, the security rules and the package's standalone parts. */
@RunWith(RobolectricTestRunner::class)
class PartsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aSecondaryProcessGetsItsOwnWebViewDataDirectory() {
        // The suffix is read by reflection from the platform's WebViewFactory.
        val factory = Class.forName("android.webkit.WebViewFactory")
        fun suffix() = ReflectionHelpers.callStaticMethod<String?>(factory, "getDataDirectorySuffix")
        // In the main process no suffix is set.
        assertNull(suffix())
        // After renaming the process and running onCreate again, the app behaves as the push
        // process and uses the whole process name as the suffix.
        ShadowApplication.setProcessName("com.branedex.software:push")
        (app as BraneDexApp).onCreate()
        assertEquals("com.branedex.software:push", suffix())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theSpinnerMeasuresDrawsAnimatesWhileVisibleAndTakesALabel() {
        // The spinner is taken from a launched activity, so it has the app's resources and display
        // density.
        val spinner = launch().splashSpinner
        val density = spinner.resources.displayMetrics.density
        spinner.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        // An unspecified measure gives the view's own size in dp times density; at density 2, for
        // example, 160 dp becomes 320 px.
        assertEquals((160 * density).toInt(), spinner.measuredWidth)
        assertEquals((130 * density).toInt(), spinner.measuredHeight)

        spinner.visibility = View.VISIBLE
        // outerAnimator is read by reflection; it runs only while the view is visible.
        val outer = ReflectionHelpers.getField<ValueAnimator>(spinner, "outerAnimator")
        assertTrue(outer.isRunning)
        spinner.visibility = View.GONE
        assertFalse(outer.isRunning)

        spinner.layout(0, 0, spinner.measuredWidth, spinner.measuredHeight)
        fun drawn() = Bitmap.createBitmap(spinner.width, spinner.height, Bitmap.Config.ARGB_8888).also { spinner.draw(Canvas(it)) }
        val loading = drawn()
        // The pixel just past 10 dp from the top, at the horizontal centre, lies on the ring and
        // must not be blank.
        val ringTop = (10 * density + 1).toInt()
        assertNotEquals(0, loading.getPixel(spinner.width / 2, ringTop))
        spinner.setLabelText("Saving")
        assertEquals("Saving", spinner.labelText)
        // Setting a label changes what is drawn, so the two bitmaps differ.
        assertFalse(loading.sameAs(drawn()))
    }

    @Test
    fun securityRulesGiveTheirAnswers() {
        val webView = WebView(app)
        SecurityHelper.hardenWebView(webView)
        with(webView.settings) {
            assertFalse(allowFileAccess)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode)
        }
        // HTTPS on the portal host or one of its subdomains is allowed, and so is a payment host.
        for (url in listOf("https://portal.example/a", "https://m.portal.example", "https://www.paypal.com/x")) {
            assertTrue(url, SecurityHelper.isAuthorizedUrl(url))
        }
        // null, an empty string, plain HTTP, a host that only ends with the portal's name, and
        // unlisted hosts are all refused.
        for (url in listOf(null, "", "http://portal.example", "https://evilportal.example", "https://example.org/news", "https://shop.example/checkout")) {
            assertFalse(url, SecurityHelper.isAuthorizedUrl(url))
        }
        // Path parts are dropped, and in the second name the space and the exclamation mark each
        // become an underscore.
        assertEquals("passwd", SecurityHelper.sanitizeFilename("../../etc/passwd"))
        assertEquals("my_photo_.jpg", SecurityHelper.sanitizeFilename("my photo!.jpg"))
        // A null, blank or hidden name is replaced by a generated one made of a fixed prefix,
        // digits and the given extension.
        for (unsafe in listOf(null, " ", ".hidden")) {
            assertTrue(SecurityHelper.sanitizeFilename(unsafe, "png").matches(Regex("Kestrel_Photo_\\d+\\.png")))
        }
        // Only TAGS changes between the two asserts, so it alone decides the answer here.
        ReflectionHelpers.setStaticField(Build::class.java, "TAGS", "release-keys")
        assertFalse(SecurityHelper.isDeviceRooted())
        ReflectionHelpers.setStaticField(Build::class.java, "TAGS", "test-keys")
        assertTrue(SecurityHelper.isDeviceRooted())
    }

    @Test
    fun fileSourceReadsUntilClosed() = runBlocking {
        val file = File.createTempFile("stored", ".bin").apply { writeText("abc"); deleteOnExit() }
        val source = FileSource(file)
        assertEquals("abc", String(source.readFile().bytes))
        assertFalse(source.readFile().missing)
        // A path with no file behind it gives missing true instead of an exception.
        assertTrue(FileSource(File(file.path + ".none")).readFile().missing)
        source.close()
        // Once the source is closed, any read fails with this exact message.
        assertEquals("This scope has already been closed.", runCatching { source.readFile() }.exceptionOrNull()?.message)
    }

    @Test
    fun theStateBlockGivesTheStateOrTheFailureWithItsVersion() = runBlocking {
        val error = IOException("disk")
        var fail = false
        val store = object : StateStore {
            // The store returns state at version 3, or throws once fail is set; its version source
            // always gives 7.
            override suspend fun readState(requireLock: Boolean): State = if (fail) throw error else State(3)
            override fun versionSource() = VersionSource { 7 }
        }
        // readStateBlock returns a block, and the second call runs it.
        assertEquals(3, store.readStateBlock()().state.version)
        fail = true
        val failure = store.readStateBlock()().state as ReadFailure
        assertSame(error, failure.error)
        // The failure carries the version source's 7, not the 3 of the last good read.
        assertEquals(7, failure.version)
    }

    @Test
    fun smallPartsDoWhatTheySay() {
        val ref = JavaClassReference(String::class.java)
        assertEquals(ref, JavaClassReference(String::class.java))
        // Equality and hash code follow the wrapped Java class.
        assertEquals(String::class.java.hashCode(), ref.hashCode())
        assertNotEquals(ref, JavaClassReference(Int::class.java))
        // toString names the class and adds the note that Kotlin reflection is not available.
        assertEquals("class java.lang.String (Kotlin reflection is not available)", ref.toString())

        val action = Notification.Action.Builder(null, "Open", null).setAuthenticationRequired(true)
        // The helper clears the flag on the builder itself, so the built action no longer needs
        // authentication.
        NotificationActions.clearAuthenticationRequired(action)
        assertFalse(action.build().isAuthenticationRequired)
    }

    @Test
    fun theScrollDelegateReportsAndScrollsByPages() {
        // A 3000 px child in a 1000 px viewport gives a scroll range of 2000 px.
        val view = NestedScrollView(app).apply { addView(View(app).apply { minimumHeight = 3000 }) }
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 320, 1000)
        val delegate = NestedScrollViewAccessibilityDelegate()
        val scrolls = listOf(Action.ACTION_SCROLL_BACKWARD, Action.ACTION_PAGE_UP, Action.ACTION_SCROLL_FORWARD, Action.ACTION_PAGE_DOWN)
        // Only the four scroll actions are kept from the node's action list, in the order they
        // appear there.
        fun actions() = AccessibilityNodeInfo().also { delegate.onInitializeAccessibilityNodeInfo(view, AccessibilityNodeInfoCompat.wrap(it)) }.actionList.filter { it in scrolls }
        // After each action the test idles for one second and calls computeScroll, so the smooth
        // scroll has finished before scrollY is checked.
        fun page(action: Int) = delegate.performAccessibilityAction(view, action, null).also { idleFor(1000); view.computeScroll() }

        // At the top only the forward pair is offered.
        assertEquals(scrolls.drop(2), actions())
        // A forward scroll moves by one viewport height, from 0 to 1000, and a page down then
        // moves from 1000 to 2000.
        assertTrue(page(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD))
        assertEquals(1000, view.scrollY)
        assertTrue(page(android.R.id.accessibilityActionPageDown))
        assertEquals(2000, view.scrollY)
        // At 2000 the end is reached, so a further forward scroll is refused and only the backward
        // pair remains.
        assertFalse(page(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD))
        assertEquals(scrolls.take(2), actions())

        val event = AccessibilityEvent().also { delegate.onInitializeAccessibilityEvent(view, it) }
        assertTrue(event.isScrollable)
        // The event reports the whole range, which is 3000 minus 1000.
        assertEquals(2000, event.maxScrollY)
        assertTrue(page(android.R.id.accessibilityActionScrollUp))
        assertEquals(1000, view.scrollY)
        assertTrue(page(android.R.id.accessibilityActionPageUp))
        assertEquals(0, view.scrollY)
    }
}
