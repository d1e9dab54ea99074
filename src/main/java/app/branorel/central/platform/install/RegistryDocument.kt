/*
 * Holds installed package records, per-key lease sequences and license epochs, and an optional
 * time floor, for serialization.
 */
package app.branorel.central.platform.install

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits any of them.
 */
@Serializable
data class RegistryDocument(
    val schemaVersion: Int = 3,
    val packages: List<InstalledPackageRecord> = emptyList(),
    val highestLeaseSequences: Map<String, Long> = emptyMap(),
    val highestLicenseEpochs: Map<String, Int> = emptyMap(),
    val trustedTimeFloor: String? = null,
)
