/*
 * Robolectric tests of AI generation and saving the result. The first test checks the precondition
 * toasts in a fixed order: key, then photo, then outfit. ready() then saves a key and an outfit
 * whose product images UpdateServer serves from a temp folder. It points the app at an
 * ImageGenServer on loopback through the rentatra.generateUrl property. The other tests then check
 * the composed bitmap, the PNG saved to MediaStore, and the API error message.
 */
package com.rentatra.app

import android.content.ContentUris
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import com.rentatra.stubs.ImageGenServer
import com.rentatra.stubs.UpdateServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GenerateTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Clearing the property keeps it from leaking into later tests in the same JVM.
     */
    @After fun clearUrl() { System.clearProperty("rentatra.generateUrl") }

    @Test
    fun generateReportsKeyThenPhotoThenOutfit() {
        val a = launch()
        a.tap("AI生成")
        // Each tap toasts only the first missing input, so supplying them one at a time walks
        // through the three messages in order.
        assertEquals("先に設定でGemini APIキーを入れて保存してね。", ShadowToast.getTextOfLatestToast())
        prefs().edit().putString("apiKey", "k").commit()
        a.tap("AI生成")
        assertEquals("先に設定で自分の全身写真を選んでね。", ShadowToast.getTextOfLatestToast())
        a.pickPhoto(image(40, 80, 0x3366cc, "jpg"))
        a.tap("AI生成")
        assertEquals("コーデに商品を追加してね。", ShadowToast.getTextOfLatestToast())
    }

    /** Key saved, photo picked, two outfit items whose images the stand-in serves. */
    private fun ready(server: ImageGenServer, key: String, block: (MainActivity) -> Unit) {
        // The images go into the temp root, the same folder as update.apk, so UpdateServer serves
        // them by name under files.base.
        File(tmp.root, "top.png").writeBytes(image(100, 100, 0xffffff))
        File(tmp.root, "pants.png").writeBytes(image(50, 100, 0x222244))
        // Here UpdateServer is only a file server, and its version values are not checked.
        UpdateServer(tmp.newFile("update.apk"), 1, "1.0").use { files ->
            System.setProperty("rentatra.generateUrl", server.url)
            val outfit = JSONArray()
                .put(JSONObject().put("category", "トップス").put("name", "Tee").put("image", "${files.base}/top.png"))
                .put(JSONObject().put("category", "ボトムス").put("name", "デニム").put("image", "${files.base}/pants.png"))
            prefs().edit().putString("apiKey", key).putString("outfit", outfit.toString()).commit()
            val a = launch()
            a.pickPhoto(image(40, 80, 0x3366cc, "jpg"))
            // Runs inside use, so the image URLs stay reachable for the whole block.
            block(a)
        }
    }

    @Test
    fun generateShowsTheImageAndSaveWritesPng() = ImageGenServer("test-key").use { server ->
        ready(server, "test-key") { a ->
            a.tap("生成画像を保存")
            assertEquals("まだ生成画像がないよ。", ShadowToast.getTextOfLatestToast())

            a.tap("AI生成")
            // The tap sets the status at once, while generation finishes later. waitFor keeps
            // idling the looper until the status text changes.
            assertEquals("生成中…（30秒〜1分くらい）", a.statusText.text.toString())
            waitFor("generation") { a.statusText.text != "生成中…（30秒〜1分くらい）" }
            assertEquals("できた。", a.statusText.text.toString())
            // 写真 128px + 商品 256px + 128px を高さ 256 で並べた画像
            val bmp = a.lastBitmap!!
            // The server scales each image to height 256. From the aspect ratios 40:80, 100:100
            // and 50:100 this gives widths of 128, 256 and 128, for a total of 512.
            assertEquals(512 to 256, bmp.width to bmp.height)
            // The very same Bitmap object is shown in resultImg, not a decoded copy.
            assertSame(bmp, (a.resultImg.drawable as BitmapDrawable).bitmap)

            a.tap("生成画像を保存")
            assertEquals("Pictures/RentaTra に保存したよ。", ShadowToast.getTextOfLatestToast())
            val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val cols = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE)
            a.contentResolver.query(images, cols, null, null, null)!!.use { c ->
                assertEquals(1, c.count); c.moveToFirst()
                // The relative path may come back with a trailing slash, so it is removed before
                // comparing.
                assertEquals("Pictures/RentaTra", c.getString(1).removeSuffix("/"))
                assertEquals("image/png", c.getString(2))
                val png = a.contentResolver.openInputStream(ContentUris.withAppendedId(images, c.getLong(0)))!!.use { it.readBytes() }
                // A decoded width of 512 shows that the full generated image was written, not a
                // thumbnail.
                assertEquals(512, BitmapFactory.decodeByteArray(png, 0, png.size).width)
            }
        }
    }

    @Test
    fun wrongKeyShowsTheApiMessage() = ImageGenServer("test-key").use { server ->
        ready(server, "other-key") { a ->
            a.tap("AI生成")
            waitFor("failure") { a.statusText.text.startsWith("失敗: ") }
            assertEquals("失敗: API key not valid. Please pass a valid API key.", a.statusText.text.toString())
        }
    }
}
