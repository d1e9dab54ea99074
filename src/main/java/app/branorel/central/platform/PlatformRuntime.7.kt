/*
 * Keeps one process-wide platform UI state and the background jobs that feed it: library refresh,
 * lease maintenance, realtime recovery and the active download. Every mutable field is read and
 * written under `lock`, while coroutines are launched outside it and their `Job` stored
 * afterwards. Library snapshots and entitlement revocations both end by reconciling the package
 * registry, publishing unavailable packages and rewriting the purchase, library and download parts
 * of the state. A scope must be present before any job can start; with none, the scheduling
 * methods return without launching.
 */
package app.branorel.central.platform

import app.branorel.central.platform.api.ApiException
import app.branorel.central.platform.download.DownloadStatusCode
import app.branorel.central.platform.library.DeviceLibraryItem
import app.branorel.central.platform.library.clearFulfilledPurchaseReferences
import app.branorel.central.platform.ws.LibraryChangedEvent
import app.branorel.central.platform.ws.RealtimeSubscription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal object PlatformRuntime {
    /**
     * Updated only through `update`, so each change is computed from the latest value even when
     * several coroutines write at once.
     */
    private val mutableState = MutableStateFlow(PlatformUiState())
    /**
     * Guards every `var` below and `revokedActivationIds`; no suspending call or subscription
     * close is made while it is held.
     */
    private val lock = Any()
    private var platform: CentralPlatform? = null
    private var scope: CoroutineScope? = null
    private var leaseMaintenanceJob: Job? = null
    private var downloadJob: Job? = null
    private var libraryRefreshJob: Job? = null
    private var activeDownload: ActiveDownload? = null
    private var deviceRealtimeSubscription: RealtimeSubscription? = null
    private var deviceRealtimeRecoveryJob: Job? = null
    private var lastLibraryEventId: String? = null
    private var pendingPairingPurchaseProductId: String? = null
    /**
     * Only grows: ids are added on each revocation and nothing shown here removes them.
     */
    private val revokedActivationIds = mutableSetOf<String>()

    internal fun recoverDeviceRealtime(currentPlatform: CentralPlatform) {
        // Runs before the active-job check, so the current subscription and its last event id are
        // dropped even when a recovery is already under way.
        closeDeviceRealtime()
        val recoveryScope = synchronized(lock) {
            if (deviceRealtimeRecoveryJob?.isActive == true) return
            scope ?: return
        }
        // Launched outside the lock; the job reference is stored under the lock on the next line.
        val recovery = recoveryScope.launch { recovery(currentPlatform) }
        synchronized(lock) { deviceRealtimeRecoveryJob = recovery }
    }

    // Widens the revoked ids with every library item and installed package sharing one of them,
    // cancels a matching download and drops the revoked entries from the UI state.
    internal fun applyEntitlementRevocation(currentPlatform: CentralPlatform, event: LibraryChangedEvent) {
        // Turned into mutable sets because the loops below widen them in one pass: an event with
        // only activation `a1` finds library item (`a1`, `p7`), which adds `p7`, and registry
        // records for `p7` then add their own activation ids.
        val activationIds = buildSet { event.activationId?.let { add(it) } }.toMutableSet()
        val productIds = buildSet { event.productId?.let { add(it) } }.toMutableSet()
        for (item in mutableState.value.libraryItems.filter {
            it.activationId in activationIds || it.productId in productIds
        }) {
            activationIds += item.activationId
            productIds += item.productId
        }
        for (record in currentPlatform.packageRegistry.records().filter {
            it.activationId in activationIds || it.productId in productIds
        }) {
            activationIds += record.activationId
            productIds += record.productId
        }
        // The check and the cancel happen in one locked block, so the active download cannot be
        // swapped between matching and clearing it.
        val cancelledDownload = synchronized(lock) {
            revokedActivationIds += activationIds
            val shouldCancel = activeDownload?.let {
                it.productId in productIds || it.activationId in activationIds
            } == true
            if (shouldCancel) {
                downloadJob?.cancel()
                downloadJob = null
                activeDownload = null
            }
            shouldCancel
        }
        if (cancelledDownload) {
            // Done outside the lock, and only when a matching download was cancelled.
            currentPlatform.packageDownloader.clearCachedPackages()
        }
        val revokedRecords = currentPlatform.packageRegistry.revokeAuthorizations(activationIds, productIds)
        // Product ids of every revoked record are added so the state filter below also drops
        // library entries tied to them.
        for (record in revokedRecords) {
            productIds += record.productId
        }
        publishPackagesUnavailable(currentPlatform, revokedRecords, requiresValidation = false)
        mutableState.update { state ->
            val purchaseRevoked = state.purchaseProductId in productIds ||
                state.purchaseActivationId in activationIds
            // A download is reset either because its job was cancelled here or because the shown
            // product id is now revoked.
            val downloadRevoked = cancelledDownload || state.downloadProductId in productIds
            state.copy(
                purchaseProductId = if (purchaseRevoked) null else state.purchaseProductId,
                purchaseActivationId = if (purchaseRevoked) null else state.purchaseActivationId,
                libraryItems = state.libraryItems.filter {
                    it.activationId !in activationIds && it.productId !in productIds
                },
                downloadProductId = if (downloadRevoked) null else state.downloadProductId,
                downloadStatus = if (downloadRevoked) DownloadStatusCode.NOT_STARTED else state.downloadStatus,
                downloadedBytes = if (downloadRevoked) 0L else state.downloadedBytes,
                downloadTotalBytes = if (downloadRevoked) 0L else state.downloadTotalBytes,
                downloadError = if (downloadRevoked) null else state.downloadError
            )
        }
    }

    internal fun scheduleLibraryRefresh(currentPlatform: CentralPlatform) {
        val refreshScope = synchronized(lock) {
            // The previous refresh is cancelled even when no scope exists and nothing new is
            // launched.
            libraryRefreshJob?.cancel()
            scope ?: return
        }
        val refresh = refreshScope.launch { refresh(currentPlatform) }
        synchronized(lock) { libraryRefreshJob = refresh }
    }

    private fun closeDeviceRealtime() {
        // The subscription is taken and the field cleared under the lock, then closed outside it;
        // `lastLibraryEventId` is reset along with it.
        val subscription = synchronized(lock) {
            deviceRealtimeSubscription.also {
                deviceRealtimeSubscription = null
                lastLibraryEventId = null
            }
        }
        subscription?.close()
    }

    private suspend fun loadLibrary(currentPlatform: CentralPlatform) {
        // On success `applyAuthoritativeLibrary` clears `isLoading`; each catch clears it as well,
        // so the flag never stays set.
        mutableState.update { it.copy(isLoading = true) }
        try {
            val response = currentPlatform.api.deviceLibrary()
            applyAuthoritativeLibrary(currentPlatform, response.items)
        } catch (exception: ApiException) {
            // API failures are mapped to a platform error; any other exception becomes
            // `UNEXPECTED`.
            mutableState.update { it.copy(isLoading = false, error = exception.toPlatformError()) }
        } catch (_: Exception) {
            mutableState.update {
                it.copy(isLoading = false, error = PlatformErrorCode.UNEXPECTED)
            }
        }
    }

    private fun applyAuthoritativeLibrary(
        currentPlatform: CentralPlatform,
        items: List<DeviceLibraryItem>
    ) {
        // Records that the new item list no longer authorizes are published as unavailable before
        // the state changes.
        publishPackagesUnavailable(
            currentPlatform,
            currentPlatform.packageRegistry.reconcileAuthorizations(items),
            requiresValidation = false
        )
        val updateIds = currentPlatform.packageRegistry.availableUpdateProductIds(items)
        synchronized(lock) {
            // A pending pairing purchase is forgotten once its product appears in the library.
            pendingPairingPurchaseProductId
                ?.takeIf { productId -> items.any { it.productId == productId } }
                ?.let { pendingPairingPurchaseProductId = null }
        }
        mutableState.update { state ->
            val purchase = clearFulfilledPurchaseReferences(
                state.purchaseProductId,
                state.purchaseActivationId
            )
            // The download fields are kept only when no download is shown or its product is still
            // in `items`. Example: `downloadProductId` `p3` with no `p3` item gives a null id,
            // `NOT_STARTED`, zero bytes and no error.
            state.copy(
                purchaseProductId = purchase.productId,
                purchaseActivationId = purchase.activationId,
                libraryItems = items,
                isLoading = false,
                error = null,
                downloadProductId = state.downloadProductId?.takeIf { productId ->
                    items.any { it.productId == productId }
                },
                downloadStatus = if (state.downloadProductId == null ||
                    items.any { it.productId == state.downloadProductId }
                ) state.downloadStatus else DownloadStatusCode.NOT_STARTED,
                downloadedBytes = if (state.downloadProductId == null ||
                    items.any { it.productId == state.downloadProductId }
                ) state.downloadedBytes else 0L,
                downloadTotalBytes = if (state.downloadProductId == null ||
                    items.any { it.productId == state.downloadProductId }
                ) state.downloadTotalBytes else 0L,
                downloadError = if (state.downloadProductId == null ||
                    items.any { it.productId == state.downloadProductId }
                ) state.downloadError else null,
                availableUpdateProductIds = updateIds
            )
        }
        // Every authoritative snapshot restarts maintenance with a forced first renewal.
        restartLeaseMaintenance(currentPlatform, forceFirstRenewal = true)
    }

    private fun restartLeaseMaintenance(currentPlatform: CentralPlatform, forceFirstRenewal: Boolean) {
        val maintenanceScope = synchronized(lock) {
            leaseMaintenanceJob?.cancel()
            scope ?: return
        }
        val maintenance = maintenanceScope.launch { maintain(currentPlatform, forceFirstRenewal) }
        synchronized(lock) {
            // If the scope was replaced while the job was being launched, the new job is cancelled
            // instead of being recorded against the old scope.
            if (scope === maintenanceScope) {
                leaseMaintenanceJob = maintenance
            } else {
                maintenance.cancel()
            }
        }
    }

}
