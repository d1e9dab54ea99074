/*
 * Signs the device out in two phases: under the shared auth mutex it logs out on the server, wipes
 * the local account, notifies the UI and resets the shared state to loading. Afterwards it makes
 * sure lease maintenance is running, then retries authentication with growing delays until it
 * succeeds or the scope ends.
 */
package app.branorel.central.platform

import android.content.Context
import android.util.Log
import app.branorel.central.platform.catalog.GarageCatalogRuntime
import app.branorel.central.platform.ws.RealtimeStatusCode
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class SignOutWorker(
    private val localPlatform: Ref.ObjectRef<CentralPlatform>,
    private val appContext: Context,
    private val onLocalDataCleared: () -> Unit,
    private val localScope: Ref.ObjectRef<CoroutineScope>,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Logs the device out, clears the local account and then keeps retrying authentication
     * with backoff until it succeeds or the scope is cancelled.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        PlatformRuntime.authMutex.withLock {
            // Mark the sign-out as in progress before the server logout.
            PlatformRuntime.mutableState.update { it.copy(signingOut = true, busy = true, deviceStatus = null) }
            // runCatching keeps a failed server logout from skipping the wipe below; its error is
            // inspected next.
            val logoutResult = runCatching { localPlatform.element.api.logout() }
            logoutResult.exceptionOrNull()?.let { error ->
                if (error is CancellationException) throw error
                Log.w("BranoRelAuth", "Device logout failed; clearing the local session", error)
            }
            // The local session is cleared even when the server logout failed.
            wipeLocalAccount(appContext, localPlatform.element)
            // The callback runs on the main dispatcher, without re-dispatching if already there,
            // and only after the wipe has finished.
            withContext(Dispatchers.Main.immediate) {
                onLocalDataCleared()
            }
            // Replaces the whole state rather than copying it, so no field from the signed-out
            // session survives.
            PlatformRuntime.mutableState.value = PlatformUiState(
                status = PlatformStatusCode.LOADING,
                deviceRealtimeStatus = RealtimeStatusCode.DISCONNECTED,
                busy = true,
            )
        }
        // Restart lease maintenance if it is not running.
        synchronized(PlatformRuntime.lock) {
            // Launches only when PlatformRuntime.scope is set, but the job itself runs in
            // localScope.
            if ((PlatformRuntime.leaseMaintenanceJob == null || PlatformRuntime.leaseMaintenanceJob?.isActive != true) && PlatformRuntime.scope != null) {
                PlatformRuntime.leaseMaintenanceJob = localScope.element.launch {
                    PlatformRuntime.leaseMaintenanceLoop(localPlatform.element, forceFirstRenewal = false)
                }
            }
        }
        if (!scope.isActive) return
        // Retry authentication with exponential backoff, capped at 60 seconds.
        var delayMs = 5_000L
        var recovered = PlatformRuntime.ensureAuthenticated(localPlatform.element)
        while (!recovered) {
            // Each failed attempt reports a disconnected, no-longer-settling state, so the UI
            // shows the unauthenticated device while waiting.
            PlatformRuntime.mutableState.update { it.copy(deviceRealtimeStatus = RealtimeStatusCode.DISCONNECTED, busy = false) }
            delay(delayMs)
            // Delays run 5, 10, 20 and 40 seconds, then 60 seconds for every later attempt.
            delayMs = minOf(delayMs * 2, 60_000L)
            if (!scope.isActive) return
            recovered = PlatformRuntime.ensureAuthenticated(localPlatform.element)
        }
        PlatformRuntime.mutableState.update { it.copy(busy = false) }
        GarageCatalogRuntime.refresh()
        // Realtime and the library are only started for an active device.
        if (PlatformRuntime.mutableState.value.deviceStatus == "active") {
            PlatformRuntime.startDeviceRealtime(localPlatform.element)
            PlatformRuntime.loadLibrary(localPlatform.element)
        }
    }

}
