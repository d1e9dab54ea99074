/*
 * After a 150 ms pause, reloads the library if the device is "active", without checking
 * authentication first.
 */
package app.branorel.central.platform

import kotlinx.coroutines.delay

internal suspend fun CentralPlatform.refreshLibraryAfterDelay() {
    delay(150)
    if (PlatformRuntime.mutableState.value.deviceStatus == "active") PlatformRuntime.loadLibrary(this)
}
