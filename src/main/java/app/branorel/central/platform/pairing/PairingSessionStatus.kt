/*
 * Serializable snapshot of a pairing session, keeping the server's state string as received.
 */
package app.branorel.central.platform.pairing

import kotlinx.serialization.Serializable

@Serializable
data class PairingSessionStatus(
    val publicId: String,
    val state: String,
    val expiresAt: String,
    val completedAt: String? = null,
) {
    /**
     * Recomputed on every read, and unrecognized states give UNKNOWN instead of throwing.
     */
    val code: PairingStatusCode get() = PairingStatusCode.fromWire(state)
}
