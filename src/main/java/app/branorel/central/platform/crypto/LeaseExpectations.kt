/*
 * Holds the values a lease payload is checked against. `now` defaults to the instant of
 * construction, and `skinInstall` switches to the reduced free-lease checks.
 */
package app.branorel.central.platform.crypto

import java.time.Instant

data class LeaseExpectations(
    val activationId: String,
    val deviceId: String,
    val deviceIdentityKeyId: String,
    val deviceKeyId: String,
    val productId: String,
    val productVersionId: String,
    val packageHash: String,
    val licenseEpoch: Int,
    val minimumLeaseSequence: Long,
    val centralVersionCode: Int,
    val now: Instant = Instant.now(),
    val skinInstall: Boolean = false,
)
