/*
 * Serializable summary of one device, with trust level optional and defaulting to null.
 */
package app.branorel.central.platform.device

import kotlinx.serialization.Serializable

@Serializable data class DeviceSummary(val id: String, val name: String, val status: String, val keyFingerprint: String, val trustLevel: String? = null)
