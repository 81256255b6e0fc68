/*
 * Test helpers: reach MainActivity's views as a user sees them (by their text) and wait for its
 * worker threads while running the main looper.
 */
package com.rentatra.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private fun MainActivity.root() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

internal fun MainActivity.panel(): View = root().getChildAt(1)

internal fun MainActivity.web(): WebView = ((root().getChildAt(0) as ViewGroup).getChildAt(1)) as WebView

private fun View.all(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)

internal fun MainActivity.texts(): List<TextView> = root().all().filterIsInstance<TextView>()

internal fun MainActivity.view(text: String): TextView =
    texts().firstOrNull { it.text.toString() == text } ?: throw AssertionError("no view with text $text")

internal fun MainActivity.tap(text: String) { view(text).performClick(); idle() }

internal fun MainActivity.input(hint: String): TextView = texts().first { it.hint == hint }

/** What the injected 「試着」 button does: hands the scraped page to AndroidBridge.openPanel. */
internal fun MainActivity.openPanel(json: Any) {
    (shadowOf(web()).getJavascriptInterface("AndroidBridge") as MainActivity.Bridge).openPanel(json.toString())
    idle()
}

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

internal fun waitFor(what: String, done: () -> Boolean) {
    repeat(3000) { idle(); if (done()) return; Thread.sleep(10) }
    fail("timed out waiting for $what")
}

/** Waits until no thread runs the app's code (checkUpdate, image loads, the tasks). */
internal fun waitForWorkers() = waitFor("worker threads") {
    Thread.getAllStackTraces().none { (t, trace) ->
        t != Thread.currentThread() && trace.any { it.className.startsWith("com.rentatra.app.") }
    }
}

internal fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

internal fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("tryon", Context.MODE_PRIVATE)

/** A solid image of the given size, as the picker or a shop would hand it over. */
internal fun image(w: Int, h: Int, rgb: Int, format: String = "png"): ByteArray {
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply { color = java.awt.Color(rgb); fillRect(0, 0, w, h); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()
}

/** Taps 自分の全身写真を選ぶ and answers request 1001 with a picked image. */
internal fun MainActivity.pickPhoto(bytes: ByteArray) {
    tap("自分の全身写真を選ぶ")
    val picked = Uri.parse("content://media/picker/1")
    shadowOf(contentResolver).registerInputStream(picked, ByteArrayInputStream(bytes))
    val request = shadowOf(this).nextStartedActivityForResult
    assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
    // システムが結果を返すときと同じく onActivityResult を呼ぶ
    Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
        .apply { isAccessible = true }
        .invoke(this, request.requestCode, Activity.RESULT_OK, Intent().setData(picked))
    idle()
}
