/*
 * Pairs a vehicle's id and UI model with optional samples, product id and content version.
 */
package app.branorel.central

import app.branorel.central.audio.AudioPreset

internal data class CentralVehicleEntry(
    val id: String,
    val preset: AudioPreset.Samples?,
    val vehicle: BranoRelVehicleUi,
    val productPublicId: String? = null,
    val contentVersion: String? = null,
)
