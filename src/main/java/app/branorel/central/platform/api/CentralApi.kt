/*
 * Declares the suspend operations the app performs against the platform API. They cover health,
 * device enrollment and registration, identity, token refresh and logout, catalogs and skins,
 * leases, download authorization, purchase and pairing sessions, vehicle profiles, monitoring
 * batches and app updates. Every member is a suspend function, so it must be called from a
 * coroutine. Each returns a typed model from the platform packages, except the skin screenshot,
 * which comes back as raw bytes, and the update download, which writes to a file. Because
 * ApiException extends IOException, one IOException handler covers every ApiException subtype.
 */
package app.branorel.central.platform.api

import app.branorel.central.monitoring.MonitoringAck
import app.branorel.central.monitoring.MonitoringBatch
import app.branorel.central.platform.catalog.CatalogProduct
import app.branorel.central.platform.catalog.PlatformLocale
import app.branorel.central.platform.device.DeviceEnrollmentChallenge
import app.branorel.central.platform.device.DeviceHardwareIdentity
import app.branorel.central.platform.device.DevicePrincipal
import app.branorel.central.platform.device.DeviceTokens
import app.branorel.central.platform.device.HardwareIdentityBindingResponse
import app.branorel.central.platform.device.RegisterDeviceRequest
import app.branorel.central.platform.device.RegisterDeviceResponse
import app.branorel.central.platform.download.AuthorizeDownloadRequest
import app.branorel.central.platform.download.DownloadAuthorization
import app.branorel.central.platform.library.DeviceLibraryResponse
import app.branorel.central.platform.license.IssueLeaseRequest
import app.branorel.central.platform.license.LeaseResponse
import app.branorel.central.platform.pairing.CommerceConfig
import app.branorel.central.platform.pairing.CreatePairingSessionRequest
import app.branorel.central.platform.pairing.CreatePurchaseSessionRequest
import app.branorel.central.platform.pairing.PairingSessionStatus
import app.branorel.central.platform.pairing.PurchaseSessionStatus
import app.branorel.central.platform.pairing.SessionCreated
import app.branorel.central.platform.update.AppUpdateManifestEnvelope
import app.branorel.central.telemetry.BydVehicle
import app.branorel.central.webskin.SkinCatalogResponse

import java.io.File
import java.security.UnrecoverableKeyException

interface CentralApi {
    suspend fun health(): HealthResponse

    suspend fun createEnrollmentChallenge(enrollmentSecret: String): DeviceEnrollmentChallenge

    /**
     * The annotation only adds the exception to the JVM signature for Java callers; Kotlin callers
     * are not made to catch it.
     */
    @Throws(UnrecoverableKeyException::class)
    suspend fun register(request: RegisterDeviceRequest): RegisterDeviceResponse

    suspend fun bindHardwareIdentity(identity: DeviceHardwareIdentity): HardwareIdentityBindingResponse

    suspend fun me(): DevicePrincipal

    suspend fun logout()

    suspend fun catalog(locale: PlatformLocale): List<CatalogProduct>

    suspend fun catalogProduct(slug: String, locale: PlatformLocale): CatalogProduct

    suspend fun skinCatalog(): SkinCatalogResponse

    /**
     * Returns the image as raw bytes, unlike the other calls, which return decoded models.
     */
    @Throws(ApiException.Http::class, UnrecoverableKeyException::class)
    suspend fun skinScreenshot(skinId: String): ByteArray

    suspend fun deviceLibrary(): DeviceLibraryResponse

    /**
     * Returns a fresh DeviceTokens value; the annotation declares HTTP and key failures for Java
     * callers.
     */
    @Throws(ApiException.Http::class, UnrecoverableKeyException::class)
    suspend fun refresh(): DeviceTokens

    suspend fun issueLease(request: IssueLeaseRequest): LeaseResponse

    suspend fun issueSkinLease(skinId: String): LeaseResponse

    suspend fun authorizeDownload(request: AuthorizeDownloadRequest): DownloadAuthorization

    suspend fun authorizeSkinDownload(skinId: String): DownloadAuthorization

    suspend fun commerceConfig(): CommerceConfig

    suspend fun createPurchase(request: CreatePurchaseSessionRequest): SessionCreated

    suspend fun purchaseStatus(id: String): PurchaseSessionStatus

    suspend fun createPairing(request: CreatePairingSessionRequest): SessionCreated

    suspend fun pairingStatus(id: String): PairingSessionStatus

    suspend fun vehicleProfiles(): List<BydVehicle>

    suspend fun submitMonitoring(batch: MonitoringBatch): MonitoringAck

    suspend fun appUpdateManifest(): AppUpdateManifestEnvelope

    /**
     * Writes the body into the caller's target File instead of returning it, taking an expected
     * byte count and a callback that receives Long values. It returns Unit, so success is shown
     * only by returning without throwing.
     */
    @Throws(ApiException.Http::class, UnrecoverableKeyException::class)
    suspend fun downloadAppUpdate(
        url: String,
        target: File,
        expectedBytes: Long,
        onProgress: (Long) -> Unit,
    )
}
