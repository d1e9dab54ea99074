/*
 * Checks a compact signed lease against an installed package and its library authorization, then
 * stores it through the package registry. The require calls throw IllegalArgumentException unless
 * the authorization matches the record's activation, product and license epoch. Expectations come
 * from the installed record, the device identity store and the registry's minimum lease sequence.
 * Only the payload returned by the verifier reaches renewLease, which returns the updated record.
 */
package app.branorel.central.platform.license

import app.branorel.central.platform.crypto.LeaseExpectations
import app.branorel.central.platform.crypto.LicenseLeaseVerifier
import app.branorel.central.platform.crypto.TrustedSigningKeys
import app.branorel.central.platform.device.DeviceIdentityStore
import app.branorel.central.platform.install.InstalledPackageRecord
import app.branorel.central.platform.install.InstalledPackageRegistry
import app.branorel.central.platform.library.DeviceLibraryItem
import java.time.Instant

class LeaseRenewalManager(
    private val identityStore: DeviceIdentityStore,
    trustedSigningKeys: TrustedSigningKeys,
    private val registry: InstalledPackageRegistry,
) {
    private val verifier = LicenseLeaseVerifier(trustedSigningKeys.license)

    fun verifyAndPersist(
        compactLease: String,
        installed: InstalledPackageRecord,
        authorization: DeviceLibraryItem,
        deviceId: String,
        centralVersionCode: Int,
        now: Instant = Instant.now(),
    ): InstalledPackageRecord {
        require(authorization.activationId == installed.activationId)
        require(authorization.productId == installed.productId)
        require(authorization.licenseEpoch == installed.licenseEpoch)

        // Fetches or creates the device identity so both of its key ids are bound into the
        // expectations.
        val identity = identityStore.getOrCreate()
        val payload = verifier.verify(
            compactJws = compactLease,
            expected = LeaseExpectations(
                activationId = installed.activationId,
                deviceId = deviceId,
                deviceIdentityKeyId = identity.deviceIdentityKeyId,
                deviceKeyId = identity.deviceKeyId,
                productId = installed.productId,
                productVersionId = installed.productVersionId,
                packageHash = installed.packageHash,
                licenseEpoch = installed.licenseEpoch,
                minimumLeaseSequence = registry.minimumLeaseSequence(installed.activationId),
                centralVersionCode = centralVersionCode,
                now = now,
            ),
        )

        // Stores the raw compact string beside the verified payload, stamped with the same now
        // used during verification.
        return registry.renewLease(
            packageId = installed.packageId,
            lease = payload,
            observedAt = now,
            compactLease = compactLease,
        )
    }
}
