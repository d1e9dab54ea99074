/*
 * Describes a device key, separating whether StrongBox was requested from whether it actually
 * backs the key.
 */
package app.branorel.central.platform.device

data class DeviceKeyMetadata(
    val alias: String,
    val algorithm: String,
    val securityLevel: DeviceKeySecurityLevel,
    val strongBoxRequested: Boolean,
    val strongBoxBacked: Boolean,
    val strongBoxFallbackReason: String? = null,
)
