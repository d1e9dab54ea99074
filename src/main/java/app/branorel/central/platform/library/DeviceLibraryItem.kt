/*
 * Serializable record for one device library entry; termsVersion and entitlementExpiresAt default
 * to null when absent from decoded input.
 */
package app.branorel.central.platform.library

import kotlinx.serialization.Serializable

@Serializable
public data class DeviceLibraryItem(
    val activationId: String,
    val productId: String,
    val sourceType: String,
    val licenseEpoch: Int,
    val termsVersion: String? = null,
    val entitlementExpiresAt: String? = null,
    val publishedPackage: PublishedPackage,
)
