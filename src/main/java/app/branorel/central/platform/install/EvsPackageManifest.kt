/*
 * Models an install package's JSON manifest as a serializable record of identity, content version,
 * supported central version range, key, cipher, size, SHA-256 digest, sections and signature.
 */
package app.branorel.central.platform.install

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class EvsPackageManifest(
    @SerialName("schema_version") val schemaVersion: String,
    @SerialName("package_id") val packageId: String,
    @SerialName("product_id") val productId: String,
    @SerialName("product_version_id") val productVersionId: String,
    @SerialName("content_version") val contentVersion: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("minimum_central_version") val minimumCentralVersion: Int,
    @SerialName("maximum_central_version") val maximumCentralVersion: Int?,
    @SerialName("key_id") val keyId: String,
    val cipher: String,
    @SerialName("size_bytes") val sizeBytes: Long,
    @SerialName("package_sha256") val packageSha256: String,
    val sections: List<EvsSection>,
    val signature: EvsManifestSignature,
)
