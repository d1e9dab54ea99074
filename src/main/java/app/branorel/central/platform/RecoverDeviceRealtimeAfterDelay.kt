/*
 * After a one-second pause, restarts device realtime and schedules a library refresh, but only
 * when authenticated and the device is active.
 */
package app.branorel.central.platform

import kotlinx.coroutines.delay

internal suspend fun CentralPlatform.recoverDeviceRealtimeAfterDelay() {
    delay(1_000L)
    if (PlatformRuntime.ensureAuthenticated(this) && PlatformRuntime.mutableState.value.deviceStatus == "active") {
        PlatformRuntime.startDeviceRealtime(this)
        PlatformRuntime.scheduleLibraryRefresh(this)
    }
    // Reached whether or not the restart happened, so the finished recovery job is no longer
    // recorded.
    synchronized(PlatformRuntime.lock) {
        PlatformRuntime.deviceRealtimeRecoveryJob = null
    }
}
