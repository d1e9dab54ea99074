/*
 * Purchase session state update with a sequence number and expiry; productId, orderId and
 * activationId are nullable.
 */
package app.branorel.central.platform.ws

import app.branorel.central.platform.pairing.PurchaseStatusCode

data class PurchaseStateEvent(
    val version: Int,
    val eventId: String,
    val sessionId: String,
    val status: PurchaseStatusCode,
    val expiresAt: String,
    val sequence: Long,
    val emittedAt: String,
    val productId: String?,
    val orderId: String?,
    val activationId: String?,
)
