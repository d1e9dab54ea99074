/*
 * Serializable record pairing a type string with product, country and terms version fields.
 */
package app.branorel.central.platform.pairing

import kotlinx.serialization.Serializable

@Serializable
data class PairingPurchaseContinuation(
    val type: String,
    val productId: String,
    val country: String,
    val termsVersion: String,
)
