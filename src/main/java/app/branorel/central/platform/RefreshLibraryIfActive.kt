/*
 * Reloads the library only when authentication succeeds and the device status is "active".
 */
package app.branorel.central.platform

internal suspend fun CentralPlatform.refreshLibraryIfActive() {
    if (PlatformRuntime.ensureAuthenticated(this) && PlatformRuntime.mutableState.value.deviceStatus == "active") PlatformRuntime.loadLibrary(this)
}
