/*
 * Serializable pair of access and refresh tokens for kotlinx.serialization encoding.
 */
package app.branorel.central.platform.device

import kotlinx.serialization.Serializable

@Serializable
data class DeviceTokens(
    val accessToken: String,
    val refreshToken: String,
)
