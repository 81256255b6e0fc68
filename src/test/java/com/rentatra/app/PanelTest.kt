/*
 * Robolectric tests of the try-on panel and the outfit. Before each test, UpdateServer serves
 * pants.png from a temp folder, and product() builds the JSON that the injected script would hand
 * to openPanel. The tests check the fields the panel shows, the chip selection per group, how
 * openPanel rejects input, one outfit item per category kept across restarts, and how settings and
 * the picked photo are saved.
 */
package com.rentatra.app

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.rentatra.stubs.UpdateServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PanelTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var files: UpdateServer

    @Before fun serveImages() {
        File(tmp.root, "pants.png").writeBytes(image(60, 90, 0x223355))
        files = UpdateServer(tmp.newFile("update.apk"), 1, "1.0")
    }

    /**
     * Stops the HTTP server so each test gets a fresh port and folder.
     */
    @After fun stop() = files.close()

    /**
     * The colors list includes a blank and a repeated entry, to check that the panel shows each
     * real colour once.
     */
    private fun product(name: String) = JSONObject()
        .put("isProduct", true).put("url", "https://zozo.jp/shop/a/goods/1/").put("name", name)
        .put("brand", "BRAND").put("price", "¥5,990").put("image", "${files.base}/pants.png")
        .put("color", "ネイビー").put("dimensions", "ウエスト 76 / 股下 70")
        .put("heightGuide", "S：155cm～165cm、M：165cm～175cm、L：175cm～")
        .put("colors", JSONArray().put("ブラック").put("ネイビー").put("").put("ネイビー"))

    /**
     * A chip counts as selected when its text is white.
     */
    private fun MainActivity.selected(text: String) = view(text).currentTextColor == Color.WHITE

    @Test
    fun productPageFillsThePanel() {
        // Height 170 lies within the guide's 「M：165cm～175cm」 range, so M is recommended.
        prefs().edit().putString("height", "170").commit()
        val a = launch()
        a.openPanel(product("ストレッチデニムパンツ"))
        assertEquals(View.VISIBLE, a.panel().visibility)
        a.view("BRAND\nストレッチデニムパンツ"); a.view("¥5,990"); a.view("寸法: ウエスト 76 / 股下 70")
        a.view("おすすめ Mサイズ（身長目安 170cm）")
        // M and ボトムス are preselected for this product, while their neighbours L and トップス are not.
        assertEquals(listOf(true, false, true, false), listOf("M", "L", "ボトムス", "トップス").map { a.selected(it) })
        // The colour chip is preselected from the product's "color" field.
        assertEquals(listOf(false, true), listOf("ブラック", "ネイビー").map { a.selected(it) })
        // Only one view carries exactly 「ネイビー」 after the blank and the duplicate are dropped.
        assertEquals(1, a.texts().count { it.text == "ネイビー" })
        // The product image loads on a worker thread, so the test waits before reading it.
        waitForWorkers()
        val curImg = (a.view("いま見ている商品").parent as ViewGroup).getChildAt(1) as ImageView
        // Width 60 matches the served pants.png, 60 by 90.
        assertEquals(60, (curImg.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun openPanelIgnoresOtherHostsKeepsProductOnBadJsonAndHintsOffProduct() {
        val a = launch()
        // While the WebView is on another host, openPanel leaves the panel hidden.
        a.web().loadUrl("https://example.com/goods/1")
        a.openPanel(product("シャツ"))
        assertEquals(View.GONE, a.panel().visibility)

        a.web().loadUrl("https://zozo.jp/goods/1")
        a.openPanel(product("シャツ"))
        // Unreadable JSON only toasts. The earlier product stays, as the next lookup and add show.
        a.openPanel("{broken")
        assertEquals("商品情報を読めなかった。", ShadowToast.getTextOfLatestToast())
        a.view("BRAND\nシャツ")
        a.tap("＋ コーデに追加")
        assertEquals("シャツ", JSONArray(prefs().getString("outfit", "")).getJSONObject(0).getString("name"))

        // isProduct false switches the panel to the hint text.
        a.openPanel(JSONObject().put("isProduct", false))
        a.view("商品ページじゃないみたい"); a.view("商品ページで「試着」を押してみて。")
    }

    @Test
    fun chipTapMovesTheSelectionInItsGroup() {
        val a = launch()
        a.openPanel(product("ジャケット"))
        // Each tap moves the selection within its own group only, leaving the other groups as they
        // were.
        a.tap("XL"); a.tap("ブラック"); a.tap("その他")
        assertEquals(listOf(true, false, true, false, true, false),
            listOf("XL", "L", "ブラック", "ネイビー", "その他", "アウター").map { a.selected(it) })
    }

    @Test
    fun outfitKeepsOneItemPerCategoryAndSurvivesRestart() {
        val a = launch()
        // With no product opened yet, add only toasts and saves nothing.
        a.tap("＋ コーデに追加")
        assertEquals("先に商品ページで「試着」を押してね。", ShadowToast.getTextOfLatestToast())
        a.openPanel(product("デニムパンツ")); a.tap("＋ コーデに追加")
        assertEquals("ボトムスに追加したよ。", ShadowToast.getTextOfLatestToast())
        a.openPanel(product("ワイドパンツ")); a.tap("＋ コーデに追加")
        val saved = JSONArray(prefs().getString("outfit", ""))
        // The second bottoms item replaces the first, so one entry is left.
        assertEquals(listOf("ワイドパンツ"), (0 until saved.length()).map { saved.getJSONObject(it).getString("name") })

        val again = launch()
        // A new activity restores the saved outfit from the "tryon" prefs, with its category and
        // size.
        again.view("ボトムス Lサイズ")
        again.tap("コーデを空にする")
        assertEquals(View.VISIBLE, again.view("まだ何も入ってない。").visibility)
        // Clearing stores an empty JSON array and shows the empty label again.
        assertEquals("[]", prefs().getString("outfit", ""))
    }

    @Test
    fun settingsSaveTrimmedValuesAndPhotoIsCopied() {
        val a = launch()
        // Fields are found by their hint. Surrounding spaces and the trailing newline are trimmed
        // when saved.
        a.input("例: 170").text = " 172 "; a.input("例: 72").text = " 70"; a.input("AIza...").text = "AIza-key \n"
        a.tap("設定を保存")
        assertEquals("設定を保存したよ。", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("172", "70", "AIza-key"), listOf("height", "waist", "apiKey").map { prefs().getString(it, null) })

        val photo = image(30, 60, 0x996633, "jpg")
        a.pickPhoto(photo)
        assertEquals("写真を保存したよ。", ShadowToast.getTextOfLatestToast())
        // The picked bytes are copied unchanged to filesDir/me.jpg.
        assertArrayEquals(photo, File(a.filesDir, "me.jpg").readBytes())
    }
}
