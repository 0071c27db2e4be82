package com.branedex.software

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's host here (README: start the app): launches MainActivity under Robolectric as the
 * launcher does, with the URL given as -Durl=..., lets it run a few seconds, prints what the
 * screen shows and writes a PNG of the window. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // Android creates the manifest's content providers before the app starts; Robolectric does not.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        System.getProperty("url")?.takeIf { it.isNotBlank() }?.let { intent.putExtra("url", it) }
        val activity = launch(intent)
        idleFor(3000)

        fun shown(view: View) = if (view.isShown) "visible" else "hidden"
        println("splash:         " + shown(activity.splashOverlay))
        println("logo:           " + shown(activity.splashLogo))
        println("spinner:        " + shown(activity.splashSpinner))
        println("offline screen: " + shown(activity.offlineScreen))
        println("web view:       " + shown(activity.webView))
        println("loaded URL:     " + shadowOf(activity.webView).lastLoadedUrl)

        val window = activity.window.decorView
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(screen))
        val file = File("target/screen.png")
        file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen:         " + file.absolutePath)
    }
}
