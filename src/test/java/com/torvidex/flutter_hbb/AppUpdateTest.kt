/*
 * Tests the update flow on the app_update channel against a DownloadServer that serves a temporary
 * site folder holding a JSON manifest and an APK named for the release. Before each test, the
 * package manager reports the installed package as signed by one signer. It reports the two
 * archive paths under cacheDir/app-updates as version code 2 from that signer, with install
 * permission granted. check must run before install, and each test closes the server and deletes
 * the folder afterwards.
 */
package com.torvidex.flutter_hbb

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DownloadServer

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private lateinit var activity: MainActivity
    /**
     * The server root; the manifest and APK live in its downloads folder.
     */
    private val site = Files.createTempDirectory("downloads").toFile()
    private val downloads = File(site, "downloads").apply { mkdirs() }
    private val server = DownloadServer(site)
    private val apk = "an APK of 1.0.1".toByteArray()
    private val updates get() = File(activity.cacheDir, "app-updates")

    @Before
    fun start() {
        activity = startApp()
        val manager = shadowOf(activity.packageManager)
        // The downloaded archive must carry this same signer;
        // installRefusesAnotherSignerOrHashAndKeepsNoFile shows that another one is refused.
        manager.getInternalMutablePackageInfo(activity.packageName).signingInfo = signedBy("0a0b")
        // Archive info is keyed by file path, so both names the download passes through are
        // preset.
        listOf("download.tmp.apk", "update.apk").forEach {
            manager.setPackageArchiveInfo(File(updates, it).path, release("0a0b"))
        }
        manager.setCanRequestPackageInstalls(true)
        publish(manifest())
        File(downloads, "ZhangZhuo-Android-arm64-1.0.1.apk").writeBytes(apk)
    }

    @After
    fun stop() {
        server.close()
        site.deleteRecursively()
    }

    private fun signedBy(signer: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signer))) }

    private fun release(signer: String) = PackageInfo().apply {
        packageName = "com.torvidex.flutter_hbb"
        longVersionCode = 2
        signingInfo = signedBy(signer)
    }

    /**
     * Describes apk exactly: its byte count and its SHA-256 as lowercase hex, two digits per byte,
     * 64 characters. code=1 is reported as no newer release.
     */
    private fun manifest(code: Long = 2) = JSONObject()
        .put("packageName", "com.torvidex.flutter_hbb")
        .put("versionName", "1.0.1")
        .put("versionCode", code)
        .put("bytes", apk.size)
        .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })

    private fun publish(manifest: Any) = File(downloads, "android-update.json").writeText(manifest.toString())

    private fun call(method: String) = activity.dart.call("biz.mekavion.zhangzhuo/app_update", method).await()

    private fun checked(): Map<*, *> = call("check").value as Map<*, *>

    @Test
    fun checkReportsANewerReleaseOnly() {
        assertEquals(mapOf("current" to "1.0.0", "available" to "1.0.1", "checked" to true), checked())
        publish(manifest(code = 1))
        assertEquals(mapOf("current" to "1.0.0", "available" to null, "checked" to true), checked())
    }

    @Test
    fun checkFailsOnAManifestThatBreaksARuleOrNoServer() {
        // Each copy changes one field of an otherwise valid manifest.
        val broken = listOf(
            manifest().put("packageName", "com.example.other"),
            manifest().put("versionName", "1.0"),
            manifest().put("sha256", "00"),
            manifest().put("bytes", 0),
            manifest().put("notes", " ".repeat(2048)),
        )
        broken.forEach {
            publish(it)
            // The manifest is the assertion message, so a failure names the case.
            assertEquals(it.toString(), false, checked()["checked"])
        }
        // A missing manifest and an unreachable server both answer checked false in the map, not a
        // channel error.
        File(downloads, "android-update.json").delete()
        assertEquals(false, checked()["checked"])
        server.close()
        assertEquals(false, checked()["checked"])
    }

    @Test
    fun installDownloadsVerifiesAndStartsTheInstaller() {
        checked()
        assertEquals("installer", call("install").value)

        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.action)
        // The installer receives a content URI for update.apk rather than a file path.
        assertEquals("content://com.torvidex.flutter_hbb.app_updates/app_updates/update.apk", installer.dataString)
        assertEquals(apk.toList(), File(updates, "update.apk").readBytes().toList())

        // A matching cached file is used without the server; one that does not match is downloaded
        // again. (FileProvider keeps its roots for the process, so this stays in the one test.)
        server.close()
        assertEquals("installer", call("install").value)
        File(updates, "update.apk").writeBytes("an APK of 1.0.2".toByteArray())
        DownloadServer(site).use { assertEquals("installer", call("install").value) }
        assertEquals(apk.toList(), File(updates, "update.apk").readBytes().toList())
    }

    @Test
    fun installNeedsACheckAndThePermissionToInstall() {
        // Without a prior check there is nothing to install, so the reply is the error no_update.
        assertEquals("no_update", call("install").errorCode)
        checked()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)

        // A missing permission is a value, not an error: install opens the unknown-sources
        // settings for this package and answers "permission".
        assertEquals("permission", call("install").value)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.torvidex.flutter_hbb", settings.dataString)
    }

    @Test
    fun installRefusesAnotherSignerOrHashAndKeepsNoFile() {
        checked()
        // A downloaded archive signed by someone else fails the install.
        shadowOf(activity.packageManager).setPackageArchiveInfo(File(updates, "download.tmp.apk").path, release("0c0d"))
        assertEquals("update_failed", call("install").errorCode)

        shadowOf(activity.packageManager).setPackageArchiveInfo(File(updates, "download.tmp.apk").path, release("0a0b"))
        // With the signer restored, published bytes that no longer match the manifest hash fail as
        // well.
        File(downloads, "ZhangZhuo-Android-arm64-1.0.1.apk").writeBytes("an APK of 1.0.2".toByteArray())
        assertEquals("update_failed", call("install").errorCode)
        // Neither failure leaves a file in the update cache.
        assertEquals(emptyList<String>(), updates.list()!!.toList())
    }
}
