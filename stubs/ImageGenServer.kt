/*
 * Stand-in for the image-generation API's generateContent endpoint, which can't be had here. It
 * checks x-goog-api-key against the key it was started with and answers an error status with
 * {"error":{"message":...}} when it differs; otherwise it draws the request's own images (the
 * person photo, then the product images) side by side into one PNG and answers it as
 * candidates[0].content.parts[].inlineData.
 */
package com.rentatra.stubs

import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class ImageGenServer(private val apiKey: String) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/v1beta/models/image:generateContent"

    init {
        server.createContext("/") { ex ->
            val (status, json) = try {
                if (ex.requestHeaders.getFirst("x-goog-api-key") != apiKey) error(403, "API key not valid. Please pass a valid API key.")
                else {
                    val req = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                    val parts = req.getJSONArray("contents").getJSONObject(0).getJSONArray("parts")
                    val images = (0 until parts.length()).mapNotNull { i ->
                        val p = parts.getJSONObject(i)
                        val inline = p.optJSONObject("inline_data") ?: p.optJSONObject("inlineData")
                        inline?.let { ImageIO.read(Base64.getDecoder().decode(it.getString("data")).inputStream()) }
                    }
                    if (images.isEmpty()) error(400, "No image in request.")
                    else 200 to JSONObject().put("candidates", JSONArray().put(JSONObject().put("content",
                        JSONObject().put("parts", JSONArray()
                            .put(JSONObject().put("text", "${images.size} images"))
                            .put(JSONObject().put("inlineData", JSONObject()
                                .put("mimeType", "image/png")
                                .put("data", Base64.getEncoder().encodeToString(compose(images))))))))).toString()
                }
            } catch (e: Exception) {
                error(400, "Invalid request: ${e.message}")
            }
            val body = json.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun error(status: Int, message: String) =
        status to JSONObject().put("error", JSONObject().put("code", status).put("message", message)).toString()

    /** Each image scaled to one height and drawn left to right. */
    private fun compose(images: List<BufferedImage>): ByteArray {
        val h = 256
        val widths = images.map { maxOf(1, it.width * h / it.height) }
        val out = BufferedImage(widths.sum(), h, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        var x = 0
        images.forEachIndexed { i, img -> g.drawImage(img, x, 0, widths[i], h, null); x += widths[i] }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(out, "png", it) }.toByteArray()
    }
}
