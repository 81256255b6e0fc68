/*
 * Robolectric tests of MainActivity's browsing controls, driven by the Screen helpers. They read
 * ShadowWebView counters (goBackInvocations, lastLoadedUrl, lastEvaluatedJavascript) rather than
 * real navigation. They cover the bar buttons and close button, the order in which the back key is
 * handled, and how the WebViewClient injects its script by URL and hands other schemes to the
 * system.
 */
package com.rentatra.app

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowsingTest {
    @Test
    fun barButtonsAndCloseButton() {
        val a = launch()
        val web = shadowOf(a.web())
        // Two history entries give the shadow a page to go back to, so the back button's goBack
        // call can be counted.
        web.pushEntryToHistory("https://zozo.jp/"); web.pushEntryToHistory("https://zozo.jp/goods/1")
        a.tap("← 戻る")
        assertEquals(1, web.goBackInvocations)
        // This button loads the home page, which is checked through lastLoadedUrl.
        a.tap("ZOZO")
        assertEquals("https://zozo.jp/", web.lastLoadedUrl)
        a.tap("試着パネル")
        assertEquals(View.VISIBLE, a.panel().visibility)
        a.tap("✕ 閉じる")
        assertEquals(View.GONE, a.panel().visibility)
    }

    /**
     * Sends a full down and up pair, as a hardware key does, then idles the main looper so posted
     * work finishes before the asserts.
     */
    private fun MainActivity.back() {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
    }

    @Test
    fun backClosesPanelThenGoesBackThenLeaves() {
        val a = launch()
        shadowOf(a.web()).apply { pushEntryToHistory("https://zozo.jp/"); pushEntryToHistory("https://zozo.jp/goods/1") }
        a.tap("試着パネル")
        // While the panel is open, the first back press only hides it and does not touch web
        // history.
        a.back()
        assertEquals(View.GONE, a.panel().visibility)
        assertEquals(0, shadowOf(a.web()).goBackInvocations)
        a.back()
        assertEquals(1, shadowOf(a.web()).goBackInvocations)
        assertFalse(a.isFinishing)
        // With the panel closed and the one step of history already used, the third press finishes
        // the activity.
        a.back()
        assertTrue(a.isFinishing)
    }

    @Test
    fun scriptIsInjectedOnTheSiteOnlyAndOtherSchemesLeave() {
        val a = launch()
        val web = shadowOf(a.web())
        val client = web.webViewClient
        // Neither another host nor plain http on the site's own host gets the script.
        client.onPageFinished(a.web(), "https://example.com/goods/1")
        client.onPageFinished(a.web(), "http://zozo.jp/")
        assertNull(web.lastEvaluatedJavascript)
        // A subdomain over https does get the script, which ends by passing the scraped page to
        // AndroidBridge.openPanel.
        client.onPageFinished(a.web(), "https://shop.zozo.jp/goods/1")
        assertTrue(web.lastEvaluatedJavascript.contains("AndroidBridge.openPanel(JSON.stringify(extract()))"))

        // Builds a minimal main-frame GET request whose only varying field is the URL.
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Returning false lets the WebView load the https link itself.
        assertFalse(client.shouldOverrideUrlLoading(a.web(), request("https://zozo.jp/goods/2")))
        // Returning true means the app handled it: it starts ACTION_VIEW with the same URI, and
        // the WebView stays on the page it loaded at launch.
        assertTrue(client.shouldOverrideUrlLoading(a.web(), request("mailto:shop@zozo.jp")))
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("mailto:shop@zozo.jp", view.dataString)
        assertEquals("https://zozo.jp/", web.lastLoadedUrl)
    }
}
