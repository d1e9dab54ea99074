/*
 * Serializable result pairing a DeviceSummary with an access token and a refresh token.
 */
package app.branorel.central.platform.device

import kotlinx.serialization.Serializable

@Serializable
data class RegisterDeviceResponse(
    val device: DeviceSummary,
    val accessToken: String,
    val refreshToken: String,
)
