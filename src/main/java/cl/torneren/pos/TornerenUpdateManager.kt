/*
 * Checks a remote endpoint for a newer build of the running app, downloads and verifies that
 * build, and hands it to the Android package installer. checkForUpdate and checkConnection read
 * the stored device UUID and token and send them through postJson, and checkForUpdate turns an
 * accepted reply into a TornerenAppUpdateInfo. prepareVerifiedApk takes that info and streams the
 * APK into the cache while hashing it. It checks the size, SHA-256, package name, version code and
 * signers, then returns a FileProvider Uri. openVerifiedApkInstaller saves that Uri before any
 * permission detour, so resumePendingInstaller can launch it once installs are allowed.
 */
package cl.torneren.pos

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds no state of its own beyond the two SharedPreferences files it reads and writes, and each
 * method takes the Context it needs.
 */
object TornerenUpdateManager {
    private const val PROJECT_URL = "https://update-server.example"
    private const val HOST = "update-server.example"
    private const val CHECK_URL = "$PROJECT_URL/functions/v1/app-update-check-targeted"
    private const val LICENSE_PREFS = "torneren_cloud_license"
    private const val INSTALL_PREFS = "luxcenit_pending_apk_install"
    private const val KEY_DEVICE_UUID = "device_uuid"
    private const val KEY_DEVICE_TOKEN = "device_token"
    /**
     * This is 150 MiB, or 157,286,400 bytes, and it is applied both to the declared Content-Length
     * and to the running byte count of the download.
     */
    private const val MAX_APK_BYTES = 150L * 1024L * 1024L

    /**
     * Returns null rather than throwing in every failure case: missing credentials, a non-2xx
     * reply (postJson throws and the catch below absorbs it), a reply without ok and
     * updateAvailable both true, or a version, URL or hash that the release policy rejects.
     */
    suspend fun checkForUpdate(context: Context): TornerenAppUpdateInfo? =
        withContext(Dispatchers.IO) {
            val prefs = context.getSharedPreferences(LICENSE_PREFS, Context.MODE_PRIVATE)
            val uuid = prefs.getString(KEY_DEVICE_UUID, null)?.trim().orEmpty()
            val token = prefs.getString(KEY_DEVICE_TOKEN, null)?.trim().orEmpty()
            // No request is made without both a stored UUID and a token, and whitespace-only
            // values count as missing because they are trimmed first.
            if (uuid.isBlank() || token.isBlank()) return@withContext null
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                // The long version code is narrowed to Int for the request, matching the Int
                // versionCode used in the comparisons below.
                val response = postJson(
                    CHECK_URL,
                    JSONObject()
                        .put("deviceUuid", uuid)
                        .put("deviceToken", token)
                        .put("packageName", context.packageName)
                        .put("currentVersionName", packageInfo.versionName ?: "")
                        .put("currentVersionCode", PackageInfoCompat.getLongVersionCode(packageInfo).toInt())
                )
                if (!response.optBoolean("ok", false) || !response.optBoolean("updateAvailable", false)) {
                    return@withContext null
                }
                // Missing fields fall back to 0 and empty strings, which the policy checks just
                // below are left to reject.
                val versionCode = response.optInt("latestVersionCode", 0)
                val apkUrl = response.optString("apkUrl").trim()
                val sha256 = response.optString("sha256").trim()
                // The offered code must pass isUpgrade against the installed code, and the URL and
                // hash must pass the same policy checks that prepareVerifiedApk repeats before
                // downloading.
                if (
                    !LuxcenitReleasePolicy.isUpgrade(PackageInfoCompat.getLongVersionCode(packageInfo).toInt(), versionCode) ||
                    !validReleaseAddress(apkUrl) ||
                    !LuxcenitReleasePolicy.validSha256(sha256)
                ) return@withContext null
                // Blank release notes become null, so callers test for absence instead of
                // comparing against an empty string.
                TornerenAppUpdateInfo(
                    versionCode = versionCode,
                    versionName = response.optString("latestVersionName").trim(),
                    mandatory = response.optBoolean("mandatory", false),
                    releaseNotes = response.optString("releaseNotes").trim().takeIf { it.isNotBlank() },
                    apkUrl = apkUrl,
                    sha256 = sha256
                )
            } catch (_: Exception) {
                null
            }
        }

    /**
     * Sends the same request as checkForUpdate but reports only whether the server answered 2xx
     * with ok set to true. Any error, including non-Exception throwables, yields false.
     */
    suspend fun checkConnection(context: Context): Boolean =
        withContext(Dispatchers.IO) {
            val prefs = context.getSharedPreferences(LICENSE_PREFS, Context.MODE_PRIVATE)
            val uuid = prefs.getString(KEY_DEVICE_UUID, null)?.trim().orEmpty()
            val token = prefs.getString(KEY_DEVICE_TOKEN, null)?.trim().orEmpty()
            if (uuid.isBlank() || token.isBlank()) return@withContext false
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                val response = postJson(
                    CHECK_URL,
                    JSONObject()
                        .put("deviceUuid", uuid)
                        .put("deviceToken", token)
                        .put("packageName", context.packageName)
                        .put("currentVersionName", packageInfo.versionName ?: "")
                        .put("currentVersionCode", PackageInfoCompat.getLongVersionCode(packageInfo).toInt())
                )
                response.optBoolean("ok", false)
            } catch (_: Throwable) {
                false
            }
        }

    /**
     * Used both when accepting a check reply and again in prepareVerifiedApk before any connection
     * is opened.
     */
    internal fun validReleaseAddress(raw: String): Boolean = LuxcenitReleasePolicy.isOfficialApkUrl(raw)

    /**
     * Every failure is thrown inside runCatching and returned as Result.failure carrying its
     * message. On success the Uri points at the final, renamed file.
     */
    suspend fun prepareVerifiedApk(
        context: Context,
        info: TornerenAppUpdateInfo
    ): Result<Uri> = withContext(Dispatchers.IO) {
        runCatching {
            val apkUrl = info.apkUrl ?: throw IllegalArgumentException("Falta URL del APK.")
            val expectedHash = info.sha256 ?: throw IllegalArgumentException("Falta SHA-256 oficial.")
            if (!validReleaseAddress(apkUrl)) {
                throw IllegalArgumentException("Origen de descarga no autorizado.")
            }
            if (!LuxcenitReleasePolicy.validSha256(expectedHash)) {
                throw IllegalArgumentException("SHA-256 inválido.")
            }

            val installedVersion = PackageInfoCompat.getLongVersionCode(
                context.packageManager.getPackageInfo(context.packageName, 0)
            ).toInt()
            // Rechecked against the version installed at this moment, since the info object is
            // accepted from any caller.
            if (!LuxcenitReleasePolicy.isUpgrade(installedVersion, info.versionCode)) {
                throw IllegalArgumentException("No se permite instalar una versión igual o anterior.")
            }

            val directory = File(context.cacheDir, "verified_updates").also { it.mkdirs() }
            // Bytes go to a .download.apk name and are renamed only after every check, so the
            // final name never holds a partial or unverified file. For example, versionCode 42
            // downloads to luxcenit-42.download.apk and ends as luxcenit-42.apk.
            val temporary = File(directory, "luxcenit-${info.versionCode}.download.apk")
            val finalFile = File(directory, "luxcenit-${info.versionCode}.apk")
            // Clears leftovers from an earlier interrupted attempt for the same version.
            temporary.delete()
            val connection = (URL(apkUrl).openConnection() as HttpURLConnection)
            try {
                connection.connectTimeout = 12_000
                connection.readTimeout = 30_000
                // Redirects are refused so the download cannot leave the approved origin.
                connection.instanceFollowRedirects = false
                connection.connect()
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IllegalArgumentException("Servidor de descarga: HTTP ${connection.responseCode}.")
                }
                val declared = connection.contentLengthLong
                // A declared length of -1 means unknown and skips this check. A declared 0, or
                // anything above MAX_APK_BYTES such as 200 MiB, is rejected before any byte is
                // read.
                if (declared >= 0 && (declared <= 0 || declared > MAX_APK_BYTES)) {
                    throw IllegalArgumentException("Tamaño de APK inválido.")
                }
                val digest = MessageDigest.getInstance("SHA-256")
                var total = 0L
                connection.inputStream.use { input ->
                    temporary.outputStream().use { output ->
                        val buffer = ByteArray(32 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read.toLong()
                            // The running total also covers responses with no declared length, so
                            // such a stream is still cut off once it passes 157,286,400 bytes.
                            if (total > MAX_APK_BYTES) {
                                throw IllegalArgumentException("APK demasiado grande.")
                            }
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                        // Syncing the descriptor forces the bytes to storage before the file is
                        // parsed and renamed.
                        output.fd.sync()
                    }
                }
                if (total <= 0L) throw IllegalArgumentException("La descarga vino vacía.")
                // A short read ends the loop normally, so this comparison is what catches a
                // truncated transfer, and it applies only when a length was declared.
                if (declared >= 0 && total != declared) {
                    throw IllegalArgumentException("Descarga incompleta.")
                }
                // Each of the 32 digest bytes becomes two lowercase hex digits, so a byte of -1
                // gives ff and the result is 64 characters. The comparison ignores case, so an
                // uppercase expected hash also matches.
                val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
                if (!actualHash.equals(expectedHash, ignoreCase = true)) {
                    throw IllegalArgumentException("El SHA-256 no coincide; instalación bloqueada.")
                }
                // Runs on the temporary file, so a rejected archive is deleted by the catch below
                // and never reaches the final name.
                checkArchiveCompatibility(context, temporary, info.versionCode)
                // How renameTo behaves when the target already exists depends on the platform, so
                // an older copy for the same version is removed first.
                if (finalFile.exists() && !finalFile.delete()) {
                    throw IllegalArgumentException("No se pudo reemplazar caché.")
                }
                if (!temporary.renameTo(finalFile)) {
                    throw IllegalArgumentException("No se pudo completar la descarga.")
                }
            } catch (error: Exception) {
                // Deletes the partial or rejected download on any exception and rethrows, so
                // runCatching records the original error.
                temporary.delete()
                throw error
            } finally {
                connection.disconnect()
            }
            // The authority is the package name plus .updates, and a FileProvider with that
            // authority must cover verified_updates in the cache directory or this call throws.
            // The content Uri lets the installer read the file.
            FileProvider.getUriForFile(context, "${context.packageName}.updates", finalFile)
        }
    }

    @Suppress("DEPRECATION")
    internal fun checkArchiveCompatibility(context: Context, apk: File, targetCode: Int) {
        // From API 28 the signers come from signingInfo, while older releases use the deprecated
        // signatures field, hence the suppression.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        val candidate = context.packageManager.getPackageArchiveInfo(apk.absolutePath, flags)
            ?: throw IllegalArgumentException("El archivo no es un APK válido.")
        if (candidate.packageName != context.packageName) {
            throw IllegalArgumentException("El APK pertenece a otra aplicación.")
        }
        // The archive's own version code must equal the one the server announced, so a file whose
        // hash matches but which holds another build is still refused.
        if (PackageInfoCompat.getLongVersionCode(candidate) != targetCode.toLong()) {
            throw IllegalArgumentException("La versión interna del APK no coincide.")
        }
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        // Certificates are compared as byte lists because List equality compares contents, whereas
        // ByteArray equality is by identity.
        val candidateSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            candidate.signingInfo?.apkContentsSigners?.map { it.toByteArray().toList() }.orEmpty()
        } else {
            candidate.signatures?.map { it.toByteArray().toList() }.orEmpty()
        }
        val installedSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            installed.signingInfo?.apkContentsSigners?.map { it.toByteArray().toList() }.orEmpty()
        } else {
            installed.signatures?.map { it.toByteArray().toList() }.orEmpty()
        }
        // The downloaded APK must share at least one signing certificate with the installed app.
        if (candidateSigners.isEmpty() || installedSigners.isEmpty() ||
            candidateSigners.none { installedSigners.contains(it) }
        ) {
            throw IllegalArgumentException("El APK no está firmado con el certificado original de Luxcenit POS.")
        }
    }

    /**
     * The Uri is saved before any redirect to settings, so the install can be resumed after the
     * user returns.
     */
    fun openVerifiedApkInstaller(context: Context, uri: Uri) {
        context.getSharedPreferences(INSTALL_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("pending_uri", uri.toString())
            .apply()
        // From Android 8 the app needs the per-app unknown sources permission. Without it the user
        // is sent to that settings screen and the method returns without launching.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            val settings = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(settings)
            Toast.makeText(
                context,
                "Permite instalar desde Luxcenit POS y vuelve a la app.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        launchPending(context, uri)
    }

    /**
     * Does nothing until install permission is granted, and nothing if no Uri is pending or the
     * stored value cannot be parsed.
     */
    fun resumePendingInstaller(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) return
        val value = context.getSharedPreferences(INSTALL_PREFS, Context.MODE_PRIVATE)
            .getString("pending_uri", null)
            .orEmpty()
        val uri = value.takeIf { it.isNotBlank() }?.let {
            runCatching { Uri.parse(it) }.getOrNull()
        } ?: return
        launchPending(context, uri)
    }

    @Suppress("DEPRECATION")
    private fun launchPending(context: Context, uri: Uri) {
        // The pending Uri is removed before launching, so each saved Uri opens the installer at
        // most once, even if the launch fails.
        context.getSharedPreferences(INSTALL_PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove("pending_uri")
            .apply()
        try {
            val install = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                data = uri
                // The read grant lets the system installer open the FileProvider content Uri.
                // NEW_TASK is required because the context may not be an Activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(install)
        } catch (error: Exception) {
            Toast.makeText(
                context,
                "No se pudo abrir el instalador de Android: ${error.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * This call blocks, and both callers here run it on Dispatchers.IO. A non-2xx status throws
     * after the error stream is read. A blank 2xx body yields an empty JSONObject, whose
     * optBoolean calls then return false.
     */
    internal fun postJson(url: String, payload: JSONObject): JSONObject {
        val connection = (URL(url).openConnection() as HttpURLConnection)
        connection.requestMethod = "POST"
        connection.connectTimeout = 8_000
        connection.readTimeout = 10_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        return try {
            connection.outputStream.use { out -> out.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                throw IllegalArgumentException("No se pudo consultar versión (HTTP $code).")
            }
            if (raw.isBlank()) JSONObject() else JSONObject(raw)
        } finally {
            connection.disconnect()
        }
    }
}
