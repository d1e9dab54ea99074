/*
 * Receives device realtime callbacks and turns each into a PlatformRuntime or catalog action.
 * Transport status goes into the shared state, and library events are deduplicated by id before
 * refreshing. Purchase events are forwarded, update notices trigger a check, and an authentication
 * demand starts realtime recovery.
 */
package app.branorel.central.platform

import app.branorel.central.platform.catalog.GarageCatalogRuntime
import app.branorel.central.platform.update.AppUpdateRuntime
import app.branorel.central.platform.ws.AppUpdateAvailableEvent
import app.branorel.central.platform.ws.DeviceRealtimeListener
import app.branorel.central.platform.ws.LibraryChangedEvent
import app.branorel.central.platform.ws.PurchaseStateEvent
import app.branorel.central.platform.ws.RealtimeStatusCode

import kotlinx.coroutines.flow.update

// Device realtime listener: mirrors the transport status into the UI state and
// reacts to library, purchase, app update and re-authentication events.
internal class DeviceRealtimeSubscription(private val currentPlatform: CentralPlatform) : DeviceRealtimeListener {

    override fun onTransport(status: RealtimeStatusCode) {
        PlatformRuntime.mutableState.update { it.copy(deviceRealtimeStatus = status) }
        // Runs on every CONNECTED report, including reconnects, so each connection schedules a
        // library refresh.
        if (status == RealtimeStatusCode.CONNECTED) PlatformRuntime.scheduleLibraryRefresh(currentPlatform)
    }
    override fun onError() {}

    override fun onLibraryChanged(event: LibraryChangedEvent) {
        // The last event id is checked and set under the shared lock, so two deliveries of the
        // same id cannot both pass. Only the most recent id is kept, so an id repeated after a
        // different one is processed again.
        val fresh = synchronized(PlatformRuntime.lock) {
            if (PlatformRuntime.lastLibraryEventId == event.eventId) false else {
                PlatformRuntime.lastLibraryEventId = event.eventId; true
            }
        }
        if (!fresh) return
        if (event.reason == "entitlement.revoked") PlatformRuntime.applyEntitlementRevocation(currentPlatform, event)
        PlatformRuntime.scheduleLibraryRefresh(currentPlatform)
        // Every library change invalidates the catalog, not only revocations.
        GarageCatalogRuntime.refresh()
    }

    override fun onPurchaseState(event: PurchaseStateEvent) {
        PlatformRuntime.applyPurchaseRealtimeEvent(currentPlatform, event)
    }

    // The event content is not used; it only triggers a fresh update check.
    override fun onAppUpdateAvailable(event: AppUpdateAvailableEvent) {
        AppUpdateRuntime.checkNow(true)
    }

    override fun onAuthenticationRequired() {
        PlatformRuntime.recoverDeviceRealtime(currentPlatform)
    }
}
