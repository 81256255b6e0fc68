/*
 * Builds an outfit try-on request from the user's photo and each outfit item, sends it to Google's
 * generative language API and shows the returned image. invoke does blocking file and network I/O
 * and makes every UI change through activity.runOnUiThread. It reads photoFile, imagePart and
 * download from MainActivity and writes lastBitmap, resultImg and statusText. Any exception at any
 * step ends up as a failure message in statusText.
 */
package com.rentatra.app

import android.graphics.BitmapFactory
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

internal class GenerateTask(
    private val outfitCopy: JSONArray,
    private val activity: MainActivity,
    private val apiKey: String,
    private val height: String?,
) : () -> Unit {

    override fun invoke() {
        try {
                // Each item becomes one prompt line, e.g. category "top", brand "A", name "Tee",
                // color "white", size "M" gives "- top: A Tee（white / Mサイズ）". The dimensions
                // suffix is added only when that field is non-empty.
                val lines = mutableListOf<String>()
                for (i in 0 until outfitCopy.length()) {
                    val o = outfitCopy.getJSONObject(i)
                    lines += "- ${o.optString("category")}: ${o.optString("brand")} ${o.optString("name")}（${o.optString("color")} / ${o.optString("size")}サイズ）" +
                            if (o.optString("dimensions").isNotEmpty()) " 寸法: ${o.optString("dimensions")}" else ""
                }
                // The height clause is inserted only when height is neither null nor empty.
                val prompt = "1枚目の写真の人物" + (if (!height.isNullOrEmpty()) "（身長${height}cm）" else "") + "が、2枚目以降の商品画像の服を着ている全身写真を生成してください。\n" +
                    "人物の顔・体型・髪型は1枚目のまま変えないでください。\n" +
                    "着用するコーデ:\n" + lines.joinToString("\n") + "\n" +
                    "サイズ感は各商品の寸法を反映し、ゆとりや裾の位置が自然になるようにしてください。" +
                    "\n背景は消して、白〜薄いグレーの無地スタジオ背景にしてください。写実的に、頭から足先まで全身が入る構図で。"

                // Order matters: the prompt refers to the first photo as the person and the later
                // images as products, so text, then the user photo, then product images in outfit
                // order.
                val parts = JSONArray()
                parts.put(JSONObject().put("text", prompt))
                parts.put(activity.imagePart(activity.photoFile.readBytes(), "image/jpeg"))
                for (i in 0 until outfitCopy.length()) {
                    val url = outfitCopy.getJSONObject(i).optString("image")
                    // Items with an empty image URL are skipped, so there can be fewer product
                    // images than outfit lines.
                    if (url.isNotEmpty()) { val d = activity.download(url); parts.put(activity.imagePart(d.first, d.second)) }
                }
                // Request body shape: {"contents":[{"parts":[...]}]}.
                val body = JSONObject().put("contents", JSONArray().put(JSONObject().put("parts", parts)))

                val url = URL(System.getProperty("rentatra.generateUrl", "https://generativelanguage.googleapis.com/v1beta/models/gemini-2.5-flash-image:generateContent"))
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("x-goog-api-key", apiKey)
                conn.connectTimeout = 15000
                // The read timeout allows up to 120 s for the generated image to come back.
                conn.readTimeout = 120000
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                // Non-2xx replies are read from errorStream; a body that is not JSON makes
                // JSONObject throw, which the catch below shows.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val txt = stream.bufferedReader().use { it.readText() }
                conn.disconnect()
                val resp = JSONObject(txt)
                if (code !in 200..299) {
                    // Uses error.message when the error object exists, otherwise "HTTP <code>".
                    val msg = resp.optJSONObject("error")?.optString("message") ?: "HTTP $code"
                    throw RuntimeException(msg)
                }
                // Only the first candidate is read; missing keys throw and are reported by the
                // catch.
                val partsOut = resp.getJSONArray("candidates").getJSONObject(0).getJSONObject("content").getJSONArray("parts")
                var b64: String? = null
                for (i in 0 until partsOut.length()) {
                    val p = partsOut.getJSONObject(i)
                    // Accepts either key spelling; the first part with inline data wins and text
                    // parts are ignored.
                    val inline = p.optJSONObject("inlineData") ?: p.optJSONObject("inline_data")
                    if (inline != null) { b64 = inline.optString("data"); break }
                }
                if (b64.isNullOrEmpty()) throw RuntimeException("画像が返ってこなかった。もう一度試してみて。")
                val imgBytes = Base64.decode(b64, Base64.DEFAULT)
                // decodeByteArray returns null for data it cannot decode.
                val bmp = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.size)
                    ?: throw RuntimeException("画像を読めなかった。")
                activity.runOnUiThread {
                    activity.lastBitmap = bmp
                    activity.resultImg.setImageBitmap(bmp)
                    activity.statusText.text = "できた。"
                }
        } catch (e: Exception) {
            // Falls back to toString when the exception has no message.
            activity.runOnUiThread { activity.statusText.text = "失敗: ${e.message ?: e.toString()}" }
        }
    }
}
