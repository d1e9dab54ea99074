/*
 * Serializable snapshot of device state; each field has a default, so decoding tolerates missing
 * keys.
 */
package app.branorel.central.platform.device

import kotlinx.serialization.Serializable

/**
 * A default instance is unprovisioned, with empty deviceId and no preferences.
 */
@Serializable
data class OfflineState(
    val provisioned: Boolean = false,
    val deviceId: String = "",
    val lastSampleKey: String? = null,
    val selectedVehicleJson: String? = null,
    val telemetrySource: String? = null,
    val userPreferences: Map<String, String> = emptyMap(),
)
