/*
 * Holds one chunk entry as kotlinx.serialization maps it to and from JSON, with the snake_case
 * keys mapped onto camelCase properties.
 */
package app.branorel.central.platform.install

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nonce, digest and aad stay plain strings, and this class does no decoding or checking of them.
 */
@Serializable
data class EvsChunk(
    val index: Int,
    val offset: Long,
    @SerialName("plaintext_size") val plaintextSize: Int,
    @SerialName("ciphertext_size") val ciphertextSize: Int,
    val nonce: String,
    @SerialName("ciphertext_sha256") val ciphertextSha256: String,
    val aad: String,
)
