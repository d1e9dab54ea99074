/*
 * Serializable flags reporting whether a hardware identity was bound or unchanged.
 */
package app.branorel.central.platform.device

import kotlinx.serialization.Serializable

@Serializable
data class HardwareIdentityBindingResponse(
    val bound: Boolean,
    val unchanged: Boolean,
)
