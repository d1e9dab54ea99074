/*
 * Callbacks for the device-wide stream: transport status changes, typed events, and payload-free
 * authentication and error signals.
 */
package app.branorel.central.platform.ws

interface DeviceRealtimeListener {
    fun onTransport(status: RealtimeStatusCode)
    fun onLibraryChanged(event: LibraryChangedEvent)
    fun onPurchaseState(event: PurchaseStateEvent)
    fun onAppUpdateAvailable(event: AppUpdateAvailableEvent)
    fun onAuthenticationRequired()
    fun onError()
}
