/*
 * Stand-in for the update server behind https://updates.example/version.json, which can't be had
 * here. On 127.0.0.1 it serves /version.json for the APK file it is given (versionCode and
 * versionName as given, apkUrl pointing back at itself, sha256 of the APK's bytes as they are now),
 * the APK at /update.apk, and any other file of the APK's folder by name (product images).
 */
package com.rentatra.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.security.MessageDigest

class UpdateServer(
    private val apk: File,
    private val versionCode: Long,
    private val versionName: String,
) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val name = ex.requestURI.path.removePrefix("/")
            val file = File(apk.parentFile, name)
            val (status, type, body) = when {
                name == "version.json" -> {
                    val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes())
                        .joinToString("") { "%02x".format(it) }
                    val json = """{"versionCode":$versionCode,"versionName":"$versionName",""" +
                        """"apkUrl":"$base/update.apk","sha256":"$sha"}"""
                    Triple(200, "application/json", json.toByteArray())
                }
                name == "update.apk" -> Triple(200, "application/vnd.android.package-archive", apk.readBytes())
                !name.contains('/') && file.isFile ->
                    Triple(200, URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream", file.readBytes())
                else -> Triple(404, "text/plain", "not found".toByteArray())
            }
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
