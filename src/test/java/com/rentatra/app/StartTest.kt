/*
 * A single Robolectric test checks the state right after launch: the home page is loaded, a saved
 * outfit is restored, the panel is hidden, and the packaged name and version code are as shown.
 */
package com.rentatra.app

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startLoadsHomePageRestoresOutfitAndHidesPanel() {
        prefs().edit().putString("outfit", """[{"category":"ボトムス","size":"M","image":""}]""").commit()
        val a = launch()

        assertEquals("https://zozo.jp/", shadowOf(a.web()).lastLoadedUrl)
        assertEquals(View.GONE, a.panel().visibility)
        // The restored entry appears twice, once as 「ボトムス・M」 and once as 「ボトムス Mサイズ」, and the
        // empty label is hidden.
        a.view("ボトムス・M"); a.view("ボトムス Mサイズ")
        assertEquals(View.GONE, a.view("まだ何も入ってない。").visibility)
        // aapt でパッケージした manifest の値
        assertEquals("com.rentatra.app", a.packageName)
        // The installed version code is 1, the value that UpdateTest's server versions are
        // compared against.
        assertEquals(1L, a.packageManager.getPackageInfo(a.packageName, 0).longVersionCode)
    }
}
