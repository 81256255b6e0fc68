/*
 * Downloads an APK from info's apkUrl, compares its SHA-256 with info's sha256, writes it to
 * cacheDir as update.apk, then checks its first signer against the installed app's. Only after
 * both checks pass does it open the system installer. Network and file work block the calling
 * thread, and UI changes go through runOnUiThread. Any failure re-enables updateBtn with retry
 * text and shows a toast.
 */
package com.rentatra.app

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

internal class UpdateTask(
    private val info: JSONObject,
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
        try {
                val apkUrl = info.optString("apkUrl")
                // Lowercased because HexByteFormatter produces lowercase hex, so the comparison
                // needs matching case.
                val expectedSha = info.optString("sha256").lowercase()
                val dl = URL(apkUrl).openConnection() as HttpURLConnection
                dl.connectTimeout = 15000
                dl.readTimeout = 60000
                val bytes = dl.inputStream.use { it.readBytes() }
                // A 32-byte digest becomes a 64-character hex string.
                val actualSha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("", transform = HexByteFormatter)
                if (expectedSha.isNotEmpty() && actualSha != expectedSha) throw RuntimeException("ファイルの検証に失敗した。")
                // The same file name is reused, so each run overwrites the previous download.
                val apkFile = File(activity.cacheDir, "update.apk")
                apkFile.writeBytes(bytes)
                // 署名が一致する場合のみ更新を続ける
                val newInfo = activity.packageManager.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                val cur = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                // If the archive cannot be parsed, newInfo is null, newSig becomes null and the
                // update stops.
                val newSig = newInfo?.signingInfo?.apkContentsSigners?.firstOrNull()?.toCharsString()
                val curSig = cur.signingInfo?.apkContentsSigners?.firstOrNull()?.toCharsString()
                if (newSig == null || newSig != curSig) throw RuntimeException("署名が一致しないため更新を中止した。")
                val uri = Uri.parse("content://com.rentatra.app.files/update.apk")
                activity.runOnUiThread {
                    activity.updateBtn.isEnabled = true
                    activity.updateBtn.text = "インストール画面を開く"
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/vnd.android.package-archive")
                        // The installer reads the file through the content URI, so it needs the
                        // read grant; NEW_TASK is also set on the intent.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    activity.startActivity(intent)
                }
        } catch (e: Exception) {
            activity.runOnUiThread { activity.updateBtn.isEnabled = true; activity.updateBtn.text = "更新に失敗。タップで再試行"; activity.toast("更新失敗: ${e.message}") }
        }
    }
}
