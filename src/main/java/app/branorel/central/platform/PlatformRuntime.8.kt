/*
 * Keeps the leases of installed sound packages current and tracks which packages have become
 * unusable, publishing every change through one shared UI state flow. A coroutine runs
 * leaseMaintenanceLoop, which calls maintainLeases under a mutex and then sleeps for the delay
 * that pass returns. Each pass renews leases only for an active device whose library entries still
 * match the cached records, revokes packages on terminal HTTP statuses, and marks expired records
 * unavailable. The set of unavailable package ids is guarded by lock, so a package is reported
 * unavailable once and restored only if it had been marked.
 */
package app.branorel.central.platform

import app.branorel.central.DriveNoiseRuntime
import app.branorel.central.platform.api.ApiException
import app.branorel.central.platform.install.InstalledPackageRecord
import app.branorel.central.platform.license.IssueLeaseRequest
import app.branorel.central.platform.license.LeaseRenewalPolicy
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object PlatformRuntime {
    private var platform: CentralPlatform? = null
    internal val lock = Any()
    private val leaseMaintenanceMutex = Mutex()
    internal val mutableState = MutableStateFlow(PlatformUiState())
    private val unavailablePackageIds = mutableSetOf<String>()
    /**
     * HTTP statuses on lease issue that are treated as final: the package is revoked instead of
     * retried on the next pass.
     */
    private val TERMINAL_LEASE_AUTHORIZATION_STATUSES = setOf(403, 404, 409)

    val state: StateFlow<PlatformUiState> = mutableState.asStateFlow()

    internal suspend fun leaseMaintenanceLoop(currentPlatform: CentralPlatform, forceFirstRenewal: Boolean) {
        // Only the first pass may force renewal; later passes follow the policy's normal timing.
        var renewAfterDelay = forceFirstRenewal
        while (currentCoroutineContext().isActive) {
            // The mutex stops maintenance passes from overlapping even if this loop is started
            // more than once.
            val wait = leaseMaintenanceMutex.withLock {
                maintainLeases(currentPlatform, renewAfterDelay)
            }
            renewAfterDelay = false
            delay(wait)
        }
    }

    private suspend fun maintainLeases(
        currentPlatform: CentralPlatform,
        isInitialRenewal: Boolean,
    ): Long {
        val now = Instant.now()
        // Library items are keyed by activation id, so each cached record finds its entitlement in
        // one lookup; a record with no matching item is skipped.
        val library = mutableState.value.libraryItems.associateBy { it.activationId }
        val deviceId = mutableState.value.deviceId
        // Renewal is tried only for a known device whose status is "active"; the expiry handling
        // after the loop runs either way.
        val deviceActiveTarget = deviceId != null && mutableState.value.deviceStatus == "active"
        val records = currentPlatform.packageRegistry.records()
        if (deviceActiveTarget) {
        records.forEach { cached ->
            val item = library[cached.activationId] ?: return@forEach
            // A product or licence epoch mismatch means the cached record no longer matches the
            // library, so no lease is requested for it.
            if (item.productId != cached.productId || item.licenseEpoch != cached.licenseEpoch) return@forEach
            if (!LeaseRenewalPolicy.shouldRenew(cached, now, isInitialRenewal)) return@forEach
            try {
                val lease = currentPlatform.api.issueLease(
                    IssueLeaseRequest(
                        activationId = cached.activationId,
                        productVersionId = cached.productVersionId,
                    ),
                )
                requireValidCompactJwsShape(lease.lease)
                // The record returned by verifyAndPersist clears the unavailable mark and bumps
                // the revision only if that package had been marked unavailable.
                publishPackageAvailableAgain(
                    currentPlatform.leaseRenewal.verifyAndPersist(
                        lease.lease,
                        cached,
                        item,
                        requireNotNull(deviceId),
                        32,
                        now,
                    ),
                )
            } catch (exception: ApiException.Http) {
                if (exception.statusCode in TERMINAL_LEASE_AUTHORIZATION_STATUSES) {
                    // A null result publishes nothing; otherwise requiresValidation is false, so
                    // the product is removed from the validation list, not added, and a library
                    // refresh is scheduled.
                    currentPlatform.packageRegistry.revokePackage(cached.packageId, now)?.let { unavailable ->
                        publishPackagesUnavailable(currentPlatform, listOf(unavailable), false)
                        scheduleLibraryRefresh(currentPlatform)
                    }
                }
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so the catch-all below does not swallow a stop request.
                throw exception
            } catch (_: Exception) {
                // Other failures leave the package as it is until the next check.
            }
        }
        }
        val expired = currentPlatform.packageRegistry.expiredRecords(now)
        val newlyExpired = synchronized(lock) {
            // add returns false for ids already in the set, so only unreported records become
            // newlyExpired; a record still expired on the next pass is not published again.
            expired.filter { unavailablePackageIds.add(it.packageId) }
        }
        publishPackagesUnavailable(currentPlatform, newlyExpired)
        currentPlatform.packageRegistry.removeObsoletePackageFiles()
        // The next wait is computed from the records as they stand after revocation and file
        // cleanup.
        return LeaseRenewalPolicy.nextCheckDelayMillis(currentPlatform.packageRegistry.records(), now)
    }

    private fun publishPackagesUnavailable(
        currentPlatform: CentralPlatform,
        records: List<InstalledPackageRecord>,
        requiresValidation: Boolean = true,
    ) {
        // An empty list returns early, so the revision counter is not bumped for no change.
        if (records.isEmpty()) return
        synchronized(lock) {
            records.forEach { unavailablePackageIds.add(it.packageId) }
        }
        DriveNoiseRuntime.invalidateInstalledPackageFiles(
            records.map(currentPlatform.packageRegistry::packageFile),
        )
        // Each publish raises installedPackageRevision by one, for example from 4 to 5, however
        // many records it carries.
        mutableState.update { state ->
            val productIds = records.map(InstalledPackageRecord::productId)
            state.copy(
                installedPackageRevision = state.installedPackageRevision + 1L,
                licenseValidationProductIds = if (requiresValidation) {
                    state.licenseValidationProductIds + productIds
                } else {
                    state.licenseValidationProductIds - productIds.toSet()
                },
            )
        }
    }

    private fun publishPackageAvailableAgain(record: InstalledPackageRecord) {
        val restored = synchronized(lock) {
            // remove returns true only if the id was marked, so renewing a package that was
            // already available changes no state.
            unavailablePackageIds.remove(record.packageId)
        }
        if (restored) {
            DriveNoiseRuntime.refreshAudioAuthorization()
            mutableState.update { state ->
                state.copy(
                    installedPackageRevision = state.installedPackageRevision + 1L,
                    licenseValidationProductIds = state.licenseValidationProductIds - record.productId,
                )
            }
        }
    }

}
