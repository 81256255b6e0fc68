/*
 * The start command (see README): launches MainActivity under Robolectric with both stand-ins from
 * stubs/ on 127.0.0.1, goes through the panel as a user would (settings, photo, two products, AI
 * generation) and writes what the screen shows to target/start-home.png, target/start-panel.png
 * and, for the whole scrolling panel, target/start-panel-full.png.
 */
package com.rentatra.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import com.rentatra.stubs.ImageGenServer
import com.rentatra.stubs.UpdateServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics makes Canvas drawing produce real pixels. The qualifiers fix the screen at 411
 * by 891 dp at xhdpi (2x), which is 822 by 1782 pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    /**
     * Draws the view into a new ARGB bitmap. The size defaults to the laid-out size, and the
     * target folder must already exist.
     */
    private fun View.savePng(name: String, width: Int = this.width, height: Int = this.height) {
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bmp))
        File("target", name).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote target/$name")
    }

    @Test
    fun start() {
        // 更新サーバには今より新しい版として build の APK を、商品画像も同じフォルダから出す
        val dir = File("target/start").apply { mkdirs() }
        // The built APK must already exist. overwrite lets the command be rerun.
        File("target/rentatra.apk").copyTo(File(dir, "update.apk"), overwrite = true)
        File(dir, "knit.png").writeBytes(image(300, 360, 0xd8c3a5))
        File(dir, "denim.png").writeBytes(image(240, 360, 0x2f4a7a))
        // Version code 2 is newer than the installed 1, so the home screenshot shows the update
        // offer.
        UpdateServer(File(dir, "update.apk"), 2, "1.1").use { files ->
            ImageGenServer("demo-key").use { gen ->
                System.setProperty("rentatra.updateUrl", files.base + "/version.json")
                System.setProperty("rentatra.generateUrl", gen.url)
                val a = launch()
                // Waits for the update check and any image loads before the first screenshot.
                waitForWorkers()
                a.window.decorView.savePng("start-home.png")

                a.tap("試着パネル")
                a.input("例: 170").text = "170"; a.input("AIza...").text = "demo-key"
                a.tap("設定を保存")
                a.pickPhoto(image(200, 400, 0x8a9bb0, "jpg"))
                // Each pass opens one product on the panel and adds it, giving the outfit a knit
                // and a pair of denim.
                for ((name, img) in listOf("ウールニット" to "knit.png", "ストレートデニムパンツ" to "denim.png")) {
                    a.openPanel(JSONObject().put("isProduct", true).put("brand", "SAMPLE").put("name", name)
                        .put("price", "¥6,600").put("image", "${files.base}/$img").put("color", "ネイビー")
                        .put("dimensions", "着丈 66 / 身幅 52").put("heightGuide", "M：160cm～172cm、L：172cm～")
                        .put("colors", JSONArray().put("ネイビー").put("ベージュ")))
                    a.tap("＋ コーデに追加")
                }
                a.tap("AI生成")
                // Stops waiting once the status leaves the in-progress text, whether generation
                // succeeded or failed. The result is printed below.
                waitFor("generation") { a.statusText.text != "生成中…（30秒〜1分くらい）" }
                waitForWorkers()
                println("status: ${a.statusText.text}")

                val panel = a.panel() as ViewGroup
                // Scrolling to the top makes the screen capture start at the panel's first row.
                // Child 0 is the scrolled content, drawn at its full height.
                panel.scrollTo(0, 0)
                a.window.decorView.savePng("start-panel.png")
                panel.getChildAt(0).savePng("start-panel-full.png")
            }
        }
    }
}
