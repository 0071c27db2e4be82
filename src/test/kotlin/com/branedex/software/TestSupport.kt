package com.branedex.software

import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts MainActivity as the launcher does. */
fun launch(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

/** Runs the main looper, then waits for work on the app's background threads, until [done]. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(10)
    }
}

/** Runs the main looper task by task and collects each script given to the page, until one holds [text]. */
fun MainActivity.scriptsUntil(text: String): List<String> {
    val seen = mutableListOf<String>()
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.currentTimeMillis() + 10_000
    while (seen.none { text in it }) {
        if (System.currentTimeMillis() > end) throw AssertionError("no script with $text in $seen")
        if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        val js = shadowOf(webView).lastEvaluatedJavascript
        if (js != null && js !== seen.lastOrNull()) seen.add(js)
    }
    return seen
}

/** Lets [millis] of the main looper's time pass. */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
