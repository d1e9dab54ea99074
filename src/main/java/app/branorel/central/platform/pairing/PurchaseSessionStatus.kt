/*
 * Carries a purchase session decoded from JSON; the four trailing ids may be absent and default to
 * null, and the raw state string maps to a status code.
 */
package app.branorel.central.platform.pairing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PurchaseSessionStatus(
    @SerialName("publicId")
    val publicId: String,
    @SerialName("state")
    val state: String,
    @SerialName("country")
    val country: String,
    @SerialName("currency")
    val currency: String,
    @SerialName("termsVersion")
    val termsVersion: String,
    @SerialName("expiresAt")
    val expiresAt: String,
    @SerialName("productId")
    val productId: String? = null,
    @SerialName("priceId")
    val priceId: String? = null,
    @SerialName("orderId")
    val orderId: String? = null,
    @SerialName("activationId")
    val activationId: String? = null,
) {
    /**
     * Parsed again on every read, so a state the enum does not name yields UNKNOWN instead of
     * failing decoding.
     */
    val code: PurchaseStatusCode
        get() = PurchaseStatusCode.fromWire(state)
}
