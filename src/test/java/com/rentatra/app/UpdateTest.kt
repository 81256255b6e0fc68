/*
 * Robolectric tests of the update flow, each with UpdateServer on loopback. launch(server) points
 * rentatra.updateUrl at the server's version.json and waits until the check finishes. An equal
 * version code offers nothing. A newer one shows the button, which then goes through three stages:
 * the unknown-sources settings, a sha256 check of the download, and finally the installer intent,
 * whose URI CacheFileProvider serves.
 */
package com.rentatra.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.provider.Settings
import android.view.View
import com.rentatra.stubs.UpdateServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Read once per test instance. target/rentatra.apk must exist from the build.
     */
    private val apkBytes = File("target/rentatra.apk").readBytes()

    /**
     * Clearing the property keeps the URL from leaking into later tests.
     */
    @After fun clearUrl() { System.clearProperty("rentatra.updateUrl") }

    /**
     * Sets the URL before launch, then waits so the update check has finished before any assert.
     */
    private fun launch(server: UpdateServer): MainActivity {
        System.setProperty("rentatra.updateUrl", server.base + "/version.json")
        val a = launch()
        waitForWorkers()
        return a
    }

    @Test
    fun equalVersionOffersNothing() {
        val apk = tmp.newFile("update.apk").apply { writeBytes(apkBytes) }
        UpdateServer(apk, 1, "1.0").use { s ->
            assertEquals(View.GONE, launch(s).updateBtn.visibility)
        }
    }

    @Test
    fun newerVersionAsksPermissionThenChecksShaThenOpensInstaller() {
        val apk = tmp.newFile("update.apk").apply { writeBytes(apkBytes) }
        UpdateServer(apk, 2, "1.1").use { s ->
            val a = launch(s)
            assertEquals(View.VISIBLE, a.updateBtn.visibility)
            assertEquals("v1.1 があります。タップで更新", a.updateBtn.text.toString())
            assertEquals("新しいバージョン v1.1 があるよ。試着パネルから更新できる。", ShadowToast.getTextOfLatestToast())

            // 許可がなければ「不明なアプリのインストール」設定へ
            val pm = shadowOf(a.packageManager)
            pm.setCanRequestPackageInstalls(false)
            a.updateBtn.performClick()
            val settings = shadowOf(a).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
            // The settings intent names this package through a "package:" URI.
            assertEquals("package:com.rentatra.app", settings.dataString)

            // 確認後に差し替わった APK は sha256 が合わない
            pm.setCanRequestPackageInstalls(true)
            // The server worked out the sha256 when the app fetched version.json at launch. Adding
            // one byte now makes the download no longer match that hash.
            apk.writeBytes(apkBytes + 0)
            a.updateBtn.performClick()
            waitFor("retry") { a.updateBtn.text == "更新に失敗。タップで再試行" }
            assertEquals("更新失敗: ファイルの検証に失敗した。", ShadowToast.getTextOfLatestToast())

            // Robolectric は APK の署名を読めないので、インストール済みと同じ署名者を与える
            apk.writeBytes(apkBytes)
            // The installed package and the downloaded archive get the same SigningInfo, so their
            // signers compare equal.
            val signing = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("30820a0b"))) }
            pm.getInternalMutablePackageInfo(a.packageName).signingInfo = signing
            // The archive info is keyed by cacheDir/update.apk, the path the verified download is
            // looked up by.
            pm.setPackageArchiveInfo(File(a.cacheDir, "update.apk").absolutePath,
                PackageInfo().apply { packageName = a.packageName; signingInfo = signing })
            a.updateBtn.performClick()
            waitFor("installer") { a.updateBtn.text == "インストール画面を開く" }
            val install = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            // The installer receives a CacheFileProvider URI with a read grant.
            assertEquals(Uri.parse("content://com.rentatra.app.files/update.apk"), install.data)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            assertEquals("application/vnd.android.package-archive", a.contentResolver.getType(install.data!!))
            // Reading through the resolver returns the APK's original bytes.
            assertArrayEquals(apkBytes, a.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
        }
    }
}
