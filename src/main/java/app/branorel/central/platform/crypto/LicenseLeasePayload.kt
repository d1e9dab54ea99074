/*
 * Describes a license lease as one serializable value, mapping each snake_case wire key to a
 * Kotlin property so kotlinx.serialization can encode or decode the whole record, with the wrapped
 * key material carried as a nested object.
 */
package app.branorel.central.platform.crypto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding under the default Json configuration fails when any key
 * is absent, including maximum_central_version, which may hold null but must still appear; the
 * timestamps stay unparsed strings and nothing here checks their order or ranges.
 */
@Serializable
data class LicenseLeasePayload(
    @SerialName("schema_version")
    val schemaVersion: String,
    @SerialName("lease_id")
    val leaseId: String,
    @SerialName("lease_sequence")
    val leaseSequence: Long,
    @SerialName("entitlement_id")
    val entitlementId: String,
    @SerialName("activation_id")
    val activationId: String,
    @SerialName("device_id")
    val deviceId: String,
    @SerialName("device_identity_key_id")
    val deviceIdentityKeyId: String,
    @SerialName("device_key_id")
    val deviceKeyId: String,
    @SerialName("product_id")
    val productId: String,
    @SerialName("product_version_id")
    val productVersionId: String,
    @SerialName("package_sha256")
    val packageSha256: String,
    @SerialName("source_type")
    val sourceType: String,
    @SerialName("issued_at")
    val issuedAt: String,
    @SerialName("not_before")
    val notBefore: String,
    @SerialName("expires_at")
    val expiresAt: String,
    @SerialName("minimum_central_version")
    val minimumCentralVersion: Int,
    @SerialName("maximum_central_version")
    val maximumCentralVersion: Int?,
    @SerialName("license_epoch")
    val licenseEpoch: Int,
    @SerialName("terms_version")
    val termsVersion: String,
    @SerialName("wrapped_dek")
    val wrappedDek: WrappedDekPayload,
)
