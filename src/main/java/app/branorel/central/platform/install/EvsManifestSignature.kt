/*
 * Holds a signature entry as kotlinx.serialization maps it to and from JSON, where schema_version
 * is the only renamed key.
 */
package app.branorel.central.platform.install

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EvsManifestSignature(
    @SerialName("schema_version") val schemaVersion: String,
    val domain: String,
    val alg: String,
    val kid: String,
    val value: String,
)
