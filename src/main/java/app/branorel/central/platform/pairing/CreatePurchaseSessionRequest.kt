/*
 * Serializable record of product, nonce, country and terms version, handled by
 * kotlinx.serialization.
 */
package app.branorel.central.platform.pairing

import kotlinx.serialization.Serializable

@Serializable
data class CreatePurchaseSessionRequest(
    val productId: String,
    val nonce: String,
    val country: String,
    val termsVersion: String,
)
