/*
 * The server's answer to a new pairing or purchase session: its id, the web path the QR code opens
 * (with the session token in its query) and how long the session lives.
 */
package app.branorel.central.platform.pairing

import kotlinx.serialization.Serializable

@Serializable
data class SessionCreated(
    val id: String,
    val path: String,
    val token: String,
    val expiresInSeconds: Long,
)
