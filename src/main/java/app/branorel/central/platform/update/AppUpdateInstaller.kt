/*
 * Fetches a verified update's APK into the cache's updates/ folder (the path the FileProvider
 * shares), checks its size and SHA-256 against the signed manifest, and hands it to the system
 * package installer once the app may request installs.
 */
package app.branorel.central.platform.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import app.branorel.central.platform.api.CentralApi
import java.io.File
import java.security.MessageDigest

class AppUpdateInstaller(
    private val context: Context,
    private val api: CentralApi,
) {
    private val updatesDirectory = File(context.cacheDir, "updates")

    /** Downloads the release named by the manifest; a file that fails its digest is deleted. */
    suspend fun downloadAndVerify(update: VerifiedAppUpdate, onProgress: (Long) -> Unit): File {
        val manifest = update.manifest
        updatesDirectory.mkdirs()
        // Older downloads are dropped, so only the release being installed is kept.
        updatesDirectory.listFiles().orEmpty().forEach(File::delete)
        val target = File(updatesDirectory, "${manifest.releaseId}.apk")
        api.downloadAppUpdate(manifest.downloadUrl, target, manifest.sizeBytes, onProgress)
        val digest = MessageDigest.getInstance("SHA-256")
        target.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        val actual = "sha256:" + digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        if (target.length() != manifest.sizeBytes || actual != manifest.sha256) {
            target.delete()
            throw SecurityException("Update APK does not match its signed manifest")
        }
        return target
    }

    fun canInstallPackages(): Boolean = context.packageManager.canRequestPackageInstalls()

    fun openInstallPermissionSettings() {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    fun launchInstaller(file: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
