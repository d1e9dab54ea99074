package app.branorel.central.platform.pairing

import kotlinx.serialization.Serializable

/** Request to create a pairing session. */
@Serializable
public data class CreatePairingSessionRequest(
    val nonce: String,
    /** Optional purchase continuation; defaults to null when absent. */
    val continuation: PairingPurchaseContinuation? = null,
)
