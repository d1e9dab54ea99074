/*
 * Holds one section's name, type, plaintext size and ordered chunks as a kotlinx-serializable
 * record.
 */
package app.branorel.central.platform.install

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In serialized form, plaintextSize is read and written under the name plaintext_size.
 */
@Serializable
data class EvsSection(
    val name: String,
    val type: String,
    @SerialName("plaintext_size")
    val plaintextSize: Long,
    val chunks: List<EvsChunk>,
)
