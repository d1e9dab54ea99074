/*
 * Holds, in one immutable value, everything a platform screen reports: pairing and purchase QR
 * sessions, the device library, one download's progress, realtime connection states, device
 * identity and busy or error flags. A fresh instance starts loading and disconnected, with no
 * download started and all optional fields null. Being a data class, it is changed by copy() with
 * the altered fields, and compared by value.
 */
package app.branorel.central.platform

import app.branorel.central.platform.download.DownloadStatusCode
import app.branorel.central.platform.library.DeviceLibraryItem
import app.branorel.central.platform.pairing.PairingStatusCode
import app.branorel.central.platform.pairing.PurchaseStatusCode
import app.branorel.central.platform.ws.RealtimeStatusCode

/**
 * No field is checked against another, so a null pairingQrPayload does not force a null
 * pairingStatus. A new download must reset downloadedBytes and downloadTotalBytes itself, and both
 * revision counters start at zero.
 */
data class PlatformUiState(
    val status: PlatformStatusCode = PlatformStatusCode.LOADING,
    val pairingStatus: PairingStatusCode? = null,
    val pairingQrPayload: String? = null,
    val pairingExpiresAtMillis: Long? = null,
    val purchaseStatus: PurchaseStatusCode? = null,
    val purchaseQrPayload: String? = null,
    val purchaseExpiresAtMillis: Long? = null,
    val purchaseProductId: String? = null,
    val purchaseActivationId: String? = null,
    val libraryItems: List<DeviceLibraryItem> = emptyList(),
    val libraryLoading: Boolean = false,
    val libraryError: PlatformErrorCode? = null,
    val downloadProductId: String? = null,
    val downloadStatus: DownloadStatusCode = DownloadStatusCode.NOT_STARTED,
    val downloadedBytes: Long = 0,
    val downloadTotalBytes: Long = 0,
    val downloadError: PlatformErrorCode? = null,
    val installedPackageRevision: Long = 0,
    val completedDownloadRevision: Long = 0,
    val licenseValidationProductIds: Set<String> = emptySet(),
    val availableUpdateProductIds: Set<String> = emptySet(),
    val deviceId: String? = null,
    val deviceStatus: String? = null,
    val localProvisioned: Boolean = false,
    val realtimeStatus: RealtimeStatusCode = RealtimeStatusCode.DISCONNECTED,
    val deviceRealtimeStatus: RealtimeStatusCode = RealtimeStatusCode.DISCONNECTED,
    val busy: Boolean = false,
    val signingOut: Boolean = false,
    val error: PlatformErrorCode? = null,
)
