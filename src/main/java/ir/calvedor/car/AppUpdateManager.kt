/*
 * Checks a fixed download URL for a newer build of this app, keeps the downloaded APK in the
 * cache, verifies its package name and signing certificates, and publishes progress and results
 * through state. check lets only one run at a time proceed, runs findAvailableUpdate on the IO
 * dispatcher, and turns its result, an ignored artifact or a failure into an AppUpdateState.
 * findAvailableUpdate reuses the cached APK when a HEAD request's headers match the stored
 * fingerprint, otherwise downloads it, then compares version code and SHA-256 hash with the
 * installed package. ignore and install act on an Available result.
 */
package ir.calvedor.car

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient
import okhttp3.Request

/** Checks, downloads and installs APK updates of this app. */
internal class AppUpdateManager(private val context: Context) {
    private val prefs = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
    private val client = OkHttpClient()
    /**
     * Single cached APK path; check reuses it across runs and install shares it through
     * FileProvider.
     */
    private val apkFile = File(context.cacheDir, "updates/IDistanceCar.apk")
    private val checkMutex = Mutex()
    private val _state = MutableStateFlow<AppUpdateState>(AppUpdateState.Idle)
    val state: StateFlow<AppUpdateState> = _state.asStateFlow()

    suspend fun check(manual: Boolean = false) {
        // tryLock rather than lock: a call made while another check runs returns at once and
        // leaves state untouched.
        if (!checkMutex.tryLock()) return
        try {
            // Only manual checks show Checking; the Downloading progress below is published for
            // both kinds.
            if (manual) _state.value = AppUpdateState.Checking
            _state.value = try {
                val update = withContext(Dispatchers.IO) {
                    findAvailableUpdate { progress ->
                        _state.value = AppUpdateState.Downloading(progress)
                    }
                }
                when {
                    update == null -> if (manual) AppUpdateState.UpToDate else AppUpdateState.Idle
                    // An ignored artifact hides the result only for automatic checks, so a manual
                    // check still offers it.
                    !manual && prefs.getString(KEY_IGNORED_ARTIFACT_ID, null) == update.artifactId -> AppUpdateState.Idle
                    else -> AppUpdateState.Available(update)
                }
            } catch (e: Exception) {
                // Any exception leaves automatic checks at Idle and shows an error message only to
                // manual ones.
                if (manual) AppUpdateState.Error("بررسی بروزرسانی انجام نشد؛ اتصال اینترنت را بررسی کنید") else AppUpdateState.Idle
            }
        } finally {
            // Released in finally so an exception or cancellation cannot lock out later checks.
            checkMutex.unlock()
        }
    }

    fun ignore(update: AvailableUpdate) {
        // The APK hash, not the version, is ignored, so a rebuilt APK with the same version code
        // is offered again.
        prefs.edit().putString(KEY_IGNORED_ARTIFACT_ID, update.artifactId).apply()
        _state.value = AppUpdateState.Idle
    }

    fun dismissStatus() { _state.value = AppUpdateState.Idle }

    /**
     * Before Android O there is no per-app install permission to check, so this is true.
     */
    fun canInstallPackages(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    fun unknownSourcesIntent(): Intent = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:${context.packageName}"),
    )

    fun install(update: AvailableUpdate) {
        // getUriForFile throws IllegalArgumentException when no FileProvider with this authority
        // covers the file.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", update.apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    private fun findAvailableUpdate(progress: (Int) -> Unit): AvailableUpdate? {
        apkFile.parentFile?.mkdirs()
        // HEAD fetches only headers, which decide whether the cached APK can be reused without
        // downloading.
        val head = client.newCall(Request.Builder().url(APK_URL).head().build()).execute()
        if (!head.isSuccessful) head.use { throw IllegalStateException("HTTP ${head.code}") }
        // A missing header joins as the text null, e.g. ETag v2, no Last-Modified and length
        // 5000000 give v2|null|5000000.
        val fingerprint = listOf(head.header("ETag"), head.header("Last-Modified"), head.header("Content-Length"))
            .joinToString("|")
        head.close()

        val cachedFingerprint = prefs.getString(KEY_FINGERPRINT, null)
        val versionCode = prefs.getLong(KEY_VERSION_CODE, -1)
        val versionName = prefs.getString(KEY_VERSION_NAME, "").orEmpty()
        val artifactId = prefs.getString(KEY_ARTIFACT_ID, "").orEmpty()
        // runCatching turns any rejection into false; a certificate mismatch also deletes the
        // cached file.
        val hasValidCache = apkFile.isFile &&
            runCatching { validatedArchiveInfo(apkFile); true }.getOrDefault(false)
        // The download is skipped only when headers, cached file and stored metadata all agree.
        if (fingerprint.isNotBlank() && fingerprint == cachedFingerprint && hasValidCache &&
            versionCode > 0 && artifactId.isNotBlank()
        ) {
            return if (isNewArtifact(versionCode, artifactId)) AvailableUpdate(versionCode, versionName, apkFile, artifactId) else null
        }

        // Writing to a separate file keeps the previous apkFile intact if the download throws
        // midway.
        val temp = File(apkFile.parentFile, "IDistanceCar.download")
        val get = client.newCall(Request.Builder().url(APK_URL).get().build()).execute()
        if (!get.isSuccessful) get.use { throw IllegalStateException("HTTP ${get.code}") }
        val body = get.body ?: throw IllegalStateException("Empty APK")
        // contentLength is -1 when unknown, and then no progress is reported.
        val total = body.contentLength()
        body.byteStream().use { input ->
            temp.outputStream().use { output ->
                val buffer = ByteArray(8 * 1024)
                var copied = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    copied += read
                    // Multiplying before dividing keeps whole percents: 2,500,000 of 10,000,000
                    // bytes gives 25.
                    if (total > 0) progress(((copied * 100) / total).toInt().coerceIn(0, 100))
                }
            }
        }
        get.close()
        // When renameTo returns false, the file is copied over apkFile and the temporary one
        // deleted.
        if (!temp.renameTo(apkFile)) {
            temp.copyTo(apkFile, overwrite = true)
            temp.delete()
        }
        // A rejected download throws here before the fingerprint is stored, so the next check
        // downloads again.
        val downloadedInfo = validatedArchiveInfo(apkFile)
        val downloadedVersionCode = downloadedInfo.versionCodeLong()
        val downloadedVersionName = downloadedInfo.versionName.orEmpty()
        val downloadedArtifactId = sha256(apkFile)
        // Metadata is stored even when the APK turns out not to be newer, letting later checks
        // skip the download.
        prefs.edit()
            .putString(KEY_FINGERPRINT, fingerprint)
            .putLong(KEY_VERSION_CODE, downloadedVersionCode)
            .putString(KEY_VERSION_NAME, downloadedVersionName)
            .putString(KEY_ARTIFACT_ID, downloadedArtifactId)
            .apply()
        return if (isNewArtifact(downloadedVersionCode, downloadedArtifactId)) AvailableUpdate(downloadedVersionCode, downloadedVersionName, apkFile, downloadedArtifactId) else null
    }

    // A higher version code is always an update; the same version code only when the APK differs from the installed one.
    private fun isNewArtifact(remoteVersionCode: Long, remoteArtifactId: String): Boolean {
        val installedVersionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCodeLong()
        if (remoteVersionCode > installedVersionCode) return true
        // At equal version codes, e.g. 12 and 12, the hash of the installed base APK at sourceDir
        // decides.
        if (remoteVersionCode < installedVersionCode || remoteArtifactId.isBlank()) return false
        val installed = File(context.applicationInfo.sourceDir)
        return installed.isFile && sha256(installed) != remoteArtifactId
    }

    private fun validatedArchiveInfo(file: File): PackageInfo {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        val info = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: throw IllegalStateException("Invalid APK")
        // A foreign package throws without deleting the file; only the certificate check below
        // deletes it.
        if (info.packageName != context.packageName) throw IllegalStateException("Wrong package")
        // The archive must share at least one signing certificate digest with the installed app.
        val installedInfo = context.packageManager.getPackageInfo(context.packageName, flags)
        val installedDigests = signingCertificateDigests(installedInfo)
        val archiveDigests = signingCertificateDigests(info)
        // An empty digest set on either side counts as a mismatch.
        if (installedDigests.isEmpty() || archiveDigests.isEmpty() || installedDigests.intersect(archiveDigests).isEmpty()) {
            file.delete()
            throw IllegalStateException("Wrong signing certificate")
        }
        return info
    }

    /**
     * Streams the file in 8 KiB chunks and returns 64 lowercase hex characters.
     */
    private fun sha256(file: File): String = MessageDigest.getInstance("SHA-256").run {
        file.inputStream().use { input ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                update(buffer, 0, read)
            }
        }
        digest().joinToString("") { "%02x".format(it) }
    }

    private fun signingCertificateDigests(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = info.signingInfo
            if (signingInfo == null) {
                emptyArray()
            } else if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo.signingCertificateHistory
            }
        } else {
            @Suppress("DEPRECATION") info.signatures
        } ?: emptyArray<Signature>()
        return signatures.mapTo(mutableSetOf()) { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString("") { byte -> "%02x".format(byte) }
        }
    }

    private companion object {
        const val APK_URL = BuildConfig.UPDATE_APK_URL
        const val KEY_FINGERPRINT = "apk_fingerprint"
        const val KEY_VERSION_CODE = "apk_version_code"
        const val KEY_VERSION_NAME = "apk_version_name"
        const val KEY_ARTIFACT_ID = "apk_artifact_id"
        const val KEY_IGNORED_ARTIFACT_ID = "ignored_artifact_id"
    }
}

/**
 * Uses longVersionCode from API 28, otherwise widens the deprecated int versionCode.
 */
private fun PackageInfo.versionCodeLong(): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else versionCode.toLong()
