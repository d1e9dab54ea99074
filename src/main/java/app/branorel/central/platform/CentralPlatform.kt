/*
 * Builds and holds one process-wide set of platform services: API client, catalog, keystore-backed
 * identity and token stores, realtime clients, package download, install and registry, and lease
 * renewal. The services share a single token store, identity store, trusted key set and package
 * registry, so clearing one store affects every service that reads it. Extension functions below
 * turn platform status codes and API failures into string resource ids for display.
 */
package app.branorel.central.platform

import android.content.Context

import androidx.annotation.StringRes

import app.branorel.central.BuildConfig
import app.branorel.central.R
import app.branorel.central.platform.api.ApiConfig
import app.branorel.central.platform.api.ApiException
import app.branorel.central.platform.api.CentralApi
import app.branorel.central.platform.api.OkHttpCentralApi
import app.branorel.central.platform.catalog.CatalogRepository
import app.branorel.central.platform.catalog.RemoteCatalogRepository
import app.branorel.central.platform.crypto.TrustedSigningKeys
import app.branorel.central.platform.device.AndroidHardwareIdentityProvider
import app.branorel.central.platform.device.AndroidKeystoreDeviceIdentityStore
import app.branorel.central.platform.device.AndroidKeystoreTokenStore
import app.branorel.central.platform.device.AndroidOfflineStateStore
import app.branorel.central.platform.device.DeviceIdentityStore
import app.branorel.central.platform.device.DeviceRegistrationRequestFactory
import app.branorel.central.platform.device.DeviceTokenStore
import app.branorel.central.platform.download.EncryptedPackageDownloader
import app.branorel.central.platform.install.EvsPackageInstaller
import app.branorel.central.platform.install.InstalledPackageRegistry
import app.branorel.central.platform.license.LeaseRenewalManager
import app.branorel.central.platform.ws.DeviceRealtimeClient
import app.branorel.central.platform.ws.PairingRealtimeClient
import app.branorel.central.platform.ws.SocketDeviceRealtimeClient
import app.branorel.central.platform.ws.SocketPairingRealtimeClient

/**
 * The constructor is private, so instances come only from create in the companion.
 */
class CentralPlatform private constructor(
    val api: CentralApi,
    val catalog: CatalogRepository,
    val deviceIdentity: DeviceIdentityStore,
    val tokenStore: DeviceTokenStore,
    val offlineState: AndroidOfflineStateStore,
    val hardwareIdentity: AndroidHardwareIdentityProvider,
    internal val registrationRequests: DeviceRegistrationRequestFactory,
    val pairingRealtime: PairingRealtimeClient,
    val deviceRealtime: DeviceRealtimeClient,
    val packageDownloader: EncryptedPackageDownloader,
    val packageInstaller: EvsPackageInstaller,
    val packageRegistry: InstalledPackageRegistry,
    val leaseRenewal: LeaseRenewalManager
) {
    companion object {
        /**
         * Volatile makes an instance assigned inside the lock visible to threads that read it
         * without locking.
         */
        @Volatile
        private var instance: CentralPlatform? = null

        /**
         * Double-checked locking: the outer check skips the lock once built, and the inner check
         * stops two racing threads from each building. Calls after the first ignore their context
         * and return the existing instance, and the application context is stored rather than an
         * Activity.
         */
        fun create(context: Context): CentralPlatform =
            instance ?: synchronized(this) {
                instance ?: build(context.applicationContext).also { instance = it }
            }

        private fun build(context: Context): CentralPlatform {
            val identityStore = AndroidKeystoreDeviceIdentityStore(context)
            val hardware = AndroidHardwareIdentityProvider(context)
            val tokenStore = AndroidKeystoreTokenStore(context)
            // Obsolete package files are removed once at build time, before the registry is handed
            // to the installer and lease renewal.
            val packageRegistry = InstalledPackageRegistry(context.filesDir).also {
                it.removeObsoletePackageFiles()
            }
            val trustedKeys = TrustedSigningKeys.fromBuildConfig()
            val apiConfig = ApiConfig(platformApiBaseUrl(), false, 32)
            val api = OkHttpCentralApi(apiConfig, tokenStore)
            // The downloader's lambda reads the token store each time it is called, so it sees the
            // current access token, or null when nothing is stored. The installer and lease
            // renewal check against the same trusted keys and registry.
            return CentralPlatform(
                api = api,
                catalog = RemoteCatalogRepository(api),
                deviceIdentity = identityStore,
                tokenStore = tokenStore,
                offlineState = AndroidOfflineStateStore(context),
                hardwareIdentity = hardware,
                registrationRequests = DeviceRegistrationRequestFactory(identityStore, hardware::read),
                pairingRealtime = SocketPairingRealtimeClient(platformWebBaseUrl(), tokenStore),
                deviceRealtime = SocketDeviceRealtimeClient(platformWebBaseUrl(), tokenStore),
                packageDownloader = EncryptedPackageDownloader(
                    context.filesDir,
                    false,
                    32,
                    { tokenStore.read()?.accessToken }
                ),
                packageInstaller = EvsPackageInstaller(
                    context.filesDir,
                    identityStore,
                    trustedKeys,
                    packageRegistry
                ),
                packageRegistry = packageRegistry,
                leaseRenewal = LeaseRenewalManager(identityStore, trustedKeys, packageRegistry)
            )
        }
    }
}

/**
 * The platform's API base (BuildConfig.EVS_API_BASE_URL) and web base (EVS_WEB_BASE_URL, for the
 * pairing and purchase pages and the realtime origin). A run may point them elsewhere, e.g. at a
 * stand-in on this machine, with the system properties branorel.apiBaseUrl / branorel.webBaseUrl.
 */
internal fun platformApiBaseUrl(): String = System.getProperty("branorel.apiBaseUrl") ?: BuildConfig.EVS_API_BASE_URL

internal fun platformWebBaseUrl(): String = System.getProperty("branorel.webBaseUrl") ?: BuildConfig.EVS_WEB_BASE_URL

/**
 * There is no else branch, so every PlatformStatusCode value must appear here for this to compile.
 */
@StringRes
fun PlatformStatusCode.stringResource(): Int = when (this) {
    PlatformStatusCode.LOADING -> R.string.platform_status_loading
    PlatformStatusCode.READY -> R.string.platform_status_ready
    PlatformStatusCode.OFFLINE -> R.string.platform_status_offline
    PlatformStatusCode.PAIRING_PENDING -> R.string.platform_status_pairing_pending
    PlatformStatusCode.PAIRING_COMPLETED -> R.string.platform_status_pairing_completed
    PlatformStatusCode.PURCHASE_PENDING -> R.string.platform_status_purchase_pending
    PlatformStatusCode.PURCHASE_COMPLETED -> R.string.platform_status_purchase_completed
    PlatformStatusCode.ERROR -> R.string.platform_error_unexpected
}

/**
 * Matching is exact and case-sensitive: "rate_limited" in lower case, null, or any unlisted code
 * all give the unexpected-error string.
 */
@StringRes
fun apiErrorStringResource(code: String?): Int = when (code) {
    "AUTHENTICATION_REQUIRED" -> R.string.platform_error_authentication_required
    "FORBIDDEN" -> R.string.platform_error_forbidden
    "NOT_FOUND" -> R.string.platform_error_not_found
    "CONFLICT" -> R.string.platform_error_conflict
    "RATE_LIMITED" -> R.string.platform_error_rate_limited
    "SERVICE_UNAVAILABLE" -> R.string.platform_error_service_unavailable
    else -> R.string.platform_error_unexpected
}

/**
 * Only Http errors look at the server code, through apiCode; Network has its own string, and any
 * other subtype falls back to the unexpected-error string.
 */
@StringRes
fun ApiException.stringResource(): Int = when (this) {
    is ApiException.Network -> R.string.platform_error_network
    is ApiException.Http -> apiErrorStringResource(apiCode)
    else -> R.string.platform_error_unexpected
}
