/*
 * Waits until the platform reports authentication, then starts the post-login work: a catalog
 * refresh and, only for a device whose status is "active", device realtime and library loading.
 */
package app.branorel.central.platform

import app.branorel.central.platform.catalog.GarageCatalogRuntime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Retries authentication with exponential backoff (5 s, doubling up to 60 s)
// while the scope is active. Once authenticated, refreshes the catalog and,
// for an active device, starts device realtime and loads the library.
internal suspend fun CoroutineScope.pollAuthenticationThenRefresh(platform: CentralPlatform) {
    var delayMs = 5_000L
    while (true) {
        if (!isActive) return
        if (PlatformRuntime.ensureAuthenticated(platform)) break
        delay(delayMs)
        // Backoff sequence: waits of 5, 10, 20 and 40 s, then 60 s on every later try, because 80
        // s is capped to 60.
        delayMs = minOf(delayMs * 2, 60_000L)
    }
    GarageCatalogRuntime.refresh()
    if (PlatformRuntime.mutableState.value.deviceStatus == "active") {
        PlatformRuntime.startDeviceRealtime(platform)
        PlatformRuntime.loadLibrary(platform)
    }
}
