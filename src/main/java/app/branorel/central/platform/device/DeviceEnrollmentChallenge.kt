/*
 * Enrollment challenge record; its expiry stays an unparsed string.
 */
package app.branorel.central.platform.device

import kotlinx.serialization.Serializable

@Serializable
data class DeviceEnrollmentChallenge(
    val id: String,
    val challenge: String,
    val expiresAt: String,
)
