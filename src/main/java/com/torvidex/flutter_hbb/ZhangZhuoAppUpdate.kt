/*
 * Checks a small remote JSON manifest for a newer build of this same app and, on request,
 * downloads, verifies and hands that APK to the system installer, all driven over a Flutter method
 * channel. "check" reads the installed package and the manifest on a worker thread, then complete
 * stores a strictly newer release in available on the UI thread. "install" depends on that state,
 * so a successful check must come first. prepare reuses or downloads update.apk in the cache and
 * accepts it only after its size, SHA-256, package name, version code and signer set all match.
 * available and installing are read and written only from the channel handler and runOnUiThread
 * blocks.
 */
package com.torvidex.flutter_hbb

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import kotlin.concurrent.thread
import org.json.JSONObject

class ZhangZhuoAppUpdate(private val activity: Activity) {
    /**
     * sha256 holds the 32 raw digest bytes decoded from the manifest's hex string, and size is the
     * exact byte count the download must have.
     */
    private data class Release(
        val version: String,
        val code: Long,
        val size: Long,
        val sha256: ByteArray,
    ) {
        /**
         * request appends this name to the download base URL, so version 1.2.3 fetches
         * ZhangZhuo-Android-arm64-1.2.3.apk.
         */
        val filename: String get() = "ZhangZhuo-Android-arm64-$version.apk"
    }

    /**
     * A failed or not-newer check sets this back to null, and install then answers no_update.
     */
    private var available: Release? = null
    /**
     * Set before the download thread starts and cleared on the UI thread, so a second install call
     * made while downloading gets no_update.
     */
    private var installing = false

    fun bind(messenger: BinaryMessenger) {
        MethodChannel(
            messenger,
            "biz.mekavion.zhangzhuo/app_update",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "check" -> check(result)
                "install" -> install(result)
                else -> result.notImplemented()
            }
        }
    }

    private val manager: PackageManager
        get() = activity.packageManager

    @Suppress("DEPRECATION")
    private fun installed(): PackageInfo = manager.getPackageInfo(
        activity.packageName,
        signatureFlag(),
    )

    /**
     * The flag matches the field that signers reads: signingInfo on API 28 and above, signatures
     * below.
     */
    @Suppress("DEPRECATION")
    private fun signatureFlag(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else PackageManager.GET_SIGNATURES

    @Suppress("DEPRECATION")
    private fun code(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()

    /**
     * Comparing as sets ignores signer order, and missing signing data yields an empty set.
     */
    @Suppress("DEPRECATION")
    private fun signers(info: PackageInfo): Set<Signature> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            (info.signingInfo?.apkContentsSigners ?: emptyArray()).toSet()
        } else {
            (info.signatures ?: emptyArray()).toSet()
        }

    private fun check(result: MethodChannel.Result) {
        thread(name = "zhangzhuo-update-check") {
            val current = try {
                installed()
            } catch (_: Exception) {
                activity.runOnUiThread { result.error("update_failed", null, null) }
                return@thread
            }
            // Any network, HTTP-status or manifest error becomes a failed Result, so complete
            // still replies, with checked false.
            val release = runCatching {
                request("android-update.json") { readRelease(it) }
            }
            activity.runOnUiThread { complete(release, result, current) }
        }
    }

    private fun readRelease(connection: HttpsURLConnection): Release {
        // With one byte more than the 2048-byte limit, a body that fills the buffer is known to be
        // oversized.
        val buffer = ByteArray(2049)
        val size = connection.inputStream.use { input ->
            var offset = 0
            // read may return fewer bytes than asked for, so the loop runs until EOF or a full
            // buffer.
            while (offset < buffer.size) {
                val count = input.read(buffer, offset, buffer.size - offset)
                if (count < 0) break
                offset += count
            }
            offset
        }
        // A completely filled buffer means the manifest is too large.
        require(size < buffer.size)
        val json = JSONObject(String(buffer, 0, size, StandardCharsets.UTF_8))
        require(json.getString("packageName") == activity.packageName)
        val version = json.getString("versionName")
        val code = json.getLong("versionCode")
        val bytes = json.getLong("bytes")
        val digest = json.getString("sha256")
        // Accepts three dot-separated numeric parts of one to four digits each, such as 12.0.345,
        // and rejects 1.2 or 1.2.3.4.
        require(version.matches(Regex("[0-9]{1,4}(\\.[0-9]{1,4}){2}")))
        require(code in 1..Int.MAX_VALUE.toLong())
        require(bytes in 1..209715200L)
        require(digest.matches(Regex("[0-9a-f]{64}")))
        // Each hex pair becomes one byte, so "0a1f…" gives 0x0a, 0x1f, and 64 characters give 32
        // bytes.
        val hash = digest.chunked(2)
            .map { it.toInt(16).toByte() }
            .toByteArray()
        return Release(version, code, bytes, hash)
    }

    private fun complete(
        release: Result<Release>,
        result: MethodChannel.Result,
        current: PackageInfo,
    ) {
        // Only a strictly higher versionCode is kept: with 41 installed, a manifest code of 41
        // stores null.
        available = release.getOrNull()?.takeIf { it.code > code(current) }
        result.success(
            mapOf(
                "current" to (current.versionName ?: ""),
                "available" to available?.version,
                "checked" to release.isSuccess,
            ),
        )
    }

    private fun install(result: MethodChannel.Result) {
        val release = available
        // Also rejects the call while an earlier download is still running.
        if (release == null || installing) {
            result.error("no_update", null, null)
            return
        }
        try {
            // Without the unknown-sources permission on API 26 and above, this opens that settings
            // screen and returns "permission", and the caller has to call install again after the
            // user grants it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !manager.canRequestPackageInstalls()) {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.fromParts("package", activity.packageName, null),
                    ),
                )
                result.success("permission")
                return
            }
        } catch (_: Exception) {
            result.error("update_failed", null, null)
            return
        }
        installing = true
        thread(name = "zhangzhuo-update-download") {
            val verified = runCatching { prepare(release) }
            activity.runOnUiThread {
                installing = false
                try {
                    // A finishing or destroyed activity throws here, and the catch turns that into
                    // update_failed.
                    check(!activity.isFinishing && !activity.isDestroyed)
                    val apk = verified.getOrThrow()
                    // getUriForFile throws unless a provider with this authority covers the cache
                    // path, and that case also ends in update_failed.
                    val packageUri = FileProvider.getUriForFile(
                        activity,
                        activity.packageName + ".app_updates",
                        apk,
                    )
                    @Suppress("DEPRECATION")
                    activity.startActivity(
                        Intent(Intent.ACTION_INSTALL_PACKAGE, packageUri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    )
                    result.success("installer")
                } catch (_: Exception) {
                    result.error("update_failed", null, null)
                }
            }
        }
    }

    /**
     * A cached update.apk is reused only if its length, hash and package checks pass. Otherwise
     * the file is downloaded to a temporary name, verified, and then renamed into place.
     */
    private fun prepare(release: Release): File {
        val directory = File(activity.cacheDir, "app-updates")
        check(directory.isDirectory || directory.mkdirs())
        val target = File(directory, "update.apk")
        val temporary = File(directory, "download.tmp.apk")
        val current = installed()
        // Checked again against the currently installed code, which may have changed since the
        // last check.
        require(release.code > code(current))
        if (target.isFile && target.length() == release.size) {
            val hash = target.inputStream().use { sha256(it, release.size) }
            if (MessageDigest.isEqual(hash, release.sha256)) {
                verifyPackage(target, release, current)
                return target
            }
        }
        try {
            val hash = request(release.filename) { connection ->
                connection.inputStream.use { input ->
                    temporary.outputStream().buffered().use { output ->
                        sha256(input, release.size) { bytes, count ->
                            output.write(bytes, 0, count)
                        }
                    }
                }
            }
            require(MessageDigest.isEqual(hash, release.sha256))
            verifyPackage(temporary, release, current)
            check(temporary.renameTo(target))
        } finally {
            // Removes a partial or rejected download. After a successful rename this path no
            // longer exists.
            temporary.delete()
        }
        return target
    }

    /**
     * Hashes the stream in 64 KiB chunks while passing each chunk to write. With size 100, a
     * 120-byte stream fails at the chunk that passes 100 bytes, and a 90-byte stream fails at the
     * final length check.
     */
    private fun sha256(
        input: InputStream,
        size: Long,
        write: (ByteArray, Int) -> Unit = { _, _ -> },
    ): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            total += count
            // Fails before that chunk is hashed or written.
            require(total <= size)
            digest.update(buffer, 0, count)
            write(buffer, count)
        }
        require(total == size)
        return digest.digest()
    }

    @Suppress("DEPRECATION")
    private fun verifyPackage(apk: File, release: Release, current: PackageInfo) {
        // getPackageArchiveInfo returns null for a file it cannot parse, and requireNotNull turns
        // that into an exception.
        val candidate = requireNotNull(
            manager.getPackageArchiveInfo(apk.path, signatureFlag()),
        )
        require(
            candidate.packageName == activity.packageName &&
                code(candidate) == release.code,
        )
        val trusted = signers(current)
        // The installed set must be non-empty, so two empty signer sets can't count as a match.
        require(trusted.isNotEmpty() && signers(candidate) == trusted)
    }

    /**
     * The read callback must finish with the stream inside this call, because the connection is
     * disconnected right after it returns.
     */
    private fun <T> request(
        filename: String,
        read: (HttpsURLConnection) -> T,
    ): T {
        val connection = URL(
            "https://downloads.example/downloads/" + filename,
        ).openConnection() as HttpsURLConnection
        connection.connectTimeout = 12000
        connection.readTimeout = 18000
        // Redirects are not followed, so a 3xx response fails the HTTP_OK check.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        // Asks for the body unencoded, so the counted bytes and the hash cover the file exactly as
        // stored.
        connection.setRequestProperty("Accept-Encoding", "identity")
        return try {
            check(connection.responseCode == HttpURLConnection.HTTP_OK)
            read(connection)
        } finally {
            connection.disconnect()
        }
    }
}
