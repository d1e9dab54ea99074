/*
 * Hardware identity record holding a hashed value, tagged with provider and version.
 */
package app.branorel.central.platform.device

import kotlinx.serialization.Serializable

@Serializable
data class DeviceHardwareIdentity(
    val provider: String,
    val valueHash: String,
    val version: Int,
)
