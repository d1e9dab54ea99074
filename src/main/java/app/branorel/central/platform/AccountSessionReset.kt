/*
 * Erases all local account data on the device. It releases the vehicle, clears tokens, identity,
 * installed and cached packages, and offline state. It then wipes every shared preference file and
 * the contents of the internal, cache and external files directories. Last, it drops skin and
 * vehicle profile content.
 */
package app.branorel.central.platform

import android.content.Context

import app.branorel.central.DriveNoiseRuntime
import app.branorel.central.telemetry.VehicleProfileRuntime
import app.branorel.central.webskin.SkinLibrary

import java.io.File

fun wipeLocalAccount(context: Context, platform: CentralPlatform) {
    val app = context.applicationContext
    DriveNoiseRuntime.releaseVehicle()
    platform.tokenStore.clear()
    platform.deviceIdentity.clear()
    platform.packageRegistry.removeAllPackages()
    platform.packageDownloader.clearCachedPackages()
    platform.offlineState.clearAll()
    clearAllSharedPreferences(app)
    deleteChildren(app.filesDir)
    deleteChildren(app.cacheDir)
    deleteChildren(app.getExternalFilesDir(null))
    SkinLibrary.forgetAccountContent(app)
    VehicleProfileRuntime.forget()
}

// Clears every preference file found in the app's shared_prefs directory.
private fun clearAllSharedPreferences(context: Context) {
    // A missing directory makes listFiles return null, and orEmpty turns that into a no-op; commit
    // writes synchronously, so preferences are empty before the file deletions that follow.
    File(context.applicationInfo.dataDir, "shared_prefs")
        .listFiles()
        .orEmpty()
        .asSequence()
        .filter { it.isFile && it.name.endsWith(".xml") }
        .map { it.name.removeSuffix(".xml") }
        .forEach { name ->
            context.getSharedPreferences(name, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit()
        }
}

/**
 * getExternalFilesDir can return null when external storage is unavailable, and a null directory
 * is skipped; the directory itself is kept and only its children are removed.
 */
private fun deleteChildren(directory: File?) {
    directory?.listFiles()?.forEach(File::deleteRecursively)
}
