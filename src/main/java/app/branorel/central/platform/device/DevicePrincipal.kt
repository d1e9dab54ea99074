/*
 * Principal serializable with kotlinx.serialization: sub, sid, actor type and scopes are required,
 * while name, status and channel default to null.
 */
package app.branorel.central.platform.device

import kotlinx.serialization.Serializable

@Serializable
data class DevicePrincipal(
    val sub: String,
    val sid: String,
    val actorType: String,
    val scopes: List<String>,
    val name: String? = null,
    val status: String? = null,
    val channel: String? = null,
)
