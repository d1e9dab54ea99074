/*
 * Stores one installed package as a serializable record, linking the package file and its content
 * hash to its product, activation, license epoch and lease.
 */
package app.branorel.central.platform.install

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing when decoding, so such records load with an empty device
 * id and compact lease, and with encryptedAtRest set to true.
 */
@Serializable
data class InstalledPackageRecord(
    val packageId: String,
    val productId: String,
    val productVersionId: String,
    val activationId: String,
    val packageHash: String,
    val contentVersion: String,
    val fileName: String,
    val licenseEpoch: Int,
    val leaseSequence: Long,
    val leaseExpiresAt: String,
    val installedAt: String,
    val deviceId: String = "",
    /**
     * The compact lease stored with the install. Empty when none was recorded.
     */
    val compactLease: String = "",
    val encryptedAtRest: Boolean = true,
)
