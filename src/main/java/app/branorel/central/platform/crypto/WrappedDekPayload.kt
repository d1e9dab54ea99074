/*
 * Serializable carrier pairing an algorithm name with its ciphertext text.
 */
package app.branorel.central.platform.crypto

import kotlinx.serialization.Serializable

@Serializable
data class WrappedDekPayload(
    val alg: String,
    val ciphertext: String,
)
