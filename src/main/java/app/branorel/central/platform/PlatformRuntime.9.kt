/*
 * Runs one encrypted package download for a product. It checks authentication and pairing, finds
 * the product's library item, and confirms the caller's generation under a lock. It then requests
 * a lease and a download authorization, downloads with progress pushed into a shared state flow,
 * revalidates the entitlement, and installs. The lock guards activeDownload and the two id sets,
 * while mutableState changes go through atomic update calls. Callers must pass the generation
 * already held in activeDownload. Every failure except cancellation becomes a published download
 * failure.
 */
package app.branorel.central.platform

import app.branorel.central.platform.api.ApiException
import app.branorel.central.platform.download.AuthorizeDownloadRequest
import app.branorel.central.platform.download.DownloadStatusCode
import app.branorel.central.platform.library.revalidatedDownloadItem
import app.branorel.central.platform.license.IssueLeaseRequest
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object PlatformRuntime {
    /**
     * Used only as an internal signal. The handlers below turn it into a FORBIDDEN failure and
     * clear cached packages.
     */
    private class DownloadAuthorizationRevokedException : IllegalStateException(
        "Download authorization was revoked",
    )

    /**
     * Every check-then-set on activeDownload, revokedActivationIds and unavailablePackageIds runs
     * inside synchronized on this object, so the generation and revocation checks see a consistent
     * view.
     */
    private val lock = Any()
    private val mutableState = MutableStateFlow(PlatformUiState())
    private var platform: CentralPlatform? = null
    private var activeDownload: ActiveDownload? = null
    private val revokedActivationIds: MutableSet<String> = LinkedHashSet()
    private val unavailablePackageIds: MutableSet<String> = LinkedHashSet()
    val state: StateFlow<PlatformUiState> = mutableState.asStateFlow()

    suspend fun downloadEncryptedPackage(
        currentPlatform: CentralPlatform,
        productId: String,
        generation: Long,
    ) {
        if (!ensureAuthenticated(currentPlatform)) return
        if (mutableState.value.deviceStatus != "active") {
            publishDownloadFailure(productId, PlatformErrorCode.PAIRING_REQUIRED)
            return
        }
        // The library is reloaded only when the product is missing. If it is still absent after
        // the reload, the call ends with NOT_FOUND.
        if (mutableState.value.libraryItems.none { it.productId == productId }) {
            loadLibrary(currentPlatform)
        }
        val item = mutableState.value.libraryItems.firstOrNull { it.productId == productId }
        if (item == null) {
            publishDownloadFailure(productId, PlatformErrorCode.NOT_FOUND)
            return
        }
        // This check runs before the try, so its exception reaches the caller instead of the
        // FORBIDDEN handler. A null activeDownload also fails: if activeDownload holds generation
        // 3 and the caller passes 2, or nothing is active, it throws.
        synchronized(lock) {
            val active = activeDownload
            if (active?.generation != generation ||
                item.activationId in revokedActivationIds
            ) {
                throw DownloadAuthorizationRevokedException()
            }
            // Keeps the same generation and records the product and activation ids now bound to
            // it.
            activeDownload = ActiveDownload(generation, productId, item.activationId)
        }
        // Progress restarts at zero, with the total taken from the library's package size, before
        // any network call.
        mutableState.update {
            it.copy(
                downloadPackageId = productId,
                downloadStatus = DownloadStatusCode.AUTHORIZED,
                downloadedBytes = 0L,
                totalDownloadBytes = item.publishedPackage.sizeBytes,
                downloadError = null,
            )
        }
        try {
            val authorization = AuthorizeDownloadRequest(
                activationId = item.activationId,
                productVersionId = item.publishedPackage.productVersionId,
            )
            // Only the shape of this first lease is checked. The lease actually passed to the
            // installer is requested again after the download.
            val leaseResponse = currentPlatform.api.issueLease(
                IssueLeaseRequest(
                    activationId = authorization.activationId,
                    productVersionId = authorization.productVersionId,
                ),
            )
            requireValidCompactJwsShape(leaseResponse.lease)
            val packageAuthorization = currentPlatform.api.authorizeDownload(authorization)
            // The server's authorization must match the library's package id, hash, size and
            // version exactly. Any difference becomes an IllegalArgumentException, which the
            // generic handler maps to UNEXPECTED.
            if (packageAuthorization.packageId != item.publishedPackage.packageId ||
                packageAuthorization.packageHash != item.publishedPackage.packageHash ||
                packageAuthorization.sizeBytes != item.publishedPackage.sizeBytes ||
                packageAuthorization.version != item.publishedPackage.contentVersion
            ) {
                throw IllegalArgumentException("Download authorization differs from the device library")
            }
            mutableState.update {
                it.copy(
                    downloadStatus = DownloadStatusCode.DOWNLOADING,
                    totalDownloadBytes = packageAuthorization.sizeBytes,
                    downloadError = null,
                )
            }
            // The status switches to VALIDATING only when downloaded equals total. For example,
            // 500 of 500 bytes shows VALIDATING, while 499 of 500 stays DOWNLOADING.
            val downloadedFile = currentPlatform.packageDownloader.download(packageAuthorization) { downloaded, total ->
                mutableState.update {
                    it.copy(
                        downloadStatus = if (downloaded == total) {
                            DownloadStatusCode.VALIDATING
                        } else {
                            DownloadStatusCode.DOWNLOADING
                        },
                        downloadedBytes = downloaded,
                        totalDownloadBytes = total,
                    )
                }
            }
            // Any failure after the file exists deletes it before rethrowing to the outer
            // handlers. This includes the unpublished-install branch below.
            try {
                // Re-check the entitlement against the current library before installing.
                val latestLibrary = currentPlatform.api.deviceLibrary()
                // The fresh library is applied to state first, so the UI reflects it even if
                // revalidation then rejects the item.
                applyAuthoritativeLibrary(currentPlatform, latestLibrary.items)
                val currentItem = revalidatedDownloadItem(item, latestLibrary.items)
                    ?: throw DownloadAuthorizationRevokedException()
                // Cancellation and invalidation are checked again after each network call, so a
                // revocation that arrives mid-flow stops the work before the lease request and
                // again before installation.
                coroutineContext.ensureActive()
                if (isDownloadInvalidated(generation, currentItem.activationId)) {
                    throw DownloadAuthorizationRevokedException()
                }
                // This lease is issued for the revalidated item, so the installer receives a lease
                // matching the current activation rather than the pre-download one.
                val currentLease = currentPlatform.api.issueLease(
                    IssueLeaseRequest(
                        activationId = currentItem.activationId,
                        productVersionId = currentItem.publishedPackage.productVersionId,
                    ),
                )
                val leaseCompact = currentLease.lease
                requireValidCompactJwsShape(leaseCompact)
                coroutineContext.ensureActive()
                if (isDownloadInvalidated(generation, currentItem.activationId)) {
                    throw DownloadAuthorizationRevokedException()
                }
                // A missing device id throws IllegalArgumentException, which the generic handler
                // maps to UNEXPECTED.
                val installedPackage = currentPlatform.packageInstaller.install(
                    downloadedFile = downloadedFile,
                    item = currentItem,
                    leaseCompact = leaseCompact,
                    deviceId = requireNotNull(mutableState.value.deviceId) { "Authenticated device id is missing" },
                    32,
                )
                var published = false
                // This final check repeats under the lock because revocation can happen during
                // installation. Only a still-current generation with an unrevoked activation
                // publishes READY. The revision counters each rise by one so observers notice the
                // new install.
                synchronized(lock) {
                    val active = activeDownload
                    if (active?.generation == generation &&
                        currentItem.activationId !in revokedActivationIds
                    ) {
                        unavailablePackageIds.remove(installedPackage.packageId)
                        mutableState.update {
                            it.copy(
                                downloadStatus = DownloadStatusCode.READY,
                                downloadedBytes = packageAuthorization.sizeBytes,
                                totalDownloadBytes = packageAuthorization.sizeBytes,
                                downloadError = null,
                                installedPackageRevision = it.installedPackageRevision + 1,
                                completedDownloadRevision = it.completedDownloadRevision + 1,
                                licenseValidationProductIds = it.licenseValidationProductIds - installedPackage.productId,
                                availableUpdateProductIds = it.availableUpdateProductIds - installedPackage.productId,
                            )
                        }
                        published = true
                    }
                }
                // File cleanup runs outside the lock. If the install was not published, the
                // installed package is revoked and the failure is reported as FORBIDDEN.
                if (published) {
                    currentPlatform.packageRegistry.removeObsoletePackageFiles()
                    currentPlatform.packageDownloader.clearCachedPackages()
                } else {
                    currentPlatform.packageRegistry.revokePackage(installedPackage.packageId)
                    throw DownloadAuthorizationRevokedException()
                }
            } catch (throwable: Throwable) {
                downloadedFile.delete()
                throw throwable
            }
            return
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: DownloadAuthorizationRevokedException) {
            currentPlatform.packageDownloader.clearCachedPackages()
            publishDownloadFailure(productId, PlatformErrorCode.FORBIDDEN)
            return
        } catch (throwable: ApiException) {
            // API failures keep their own mapped error code instead of collapsing into UNEXPECTED.
            publishDownloadFailure(productId, throwable.toPlatformError())
        } catch (throwable: Exception) {
            publishDownloadFailure(productId, PlatformErrorCode.UNEXPECTED)
        }
    }
}
