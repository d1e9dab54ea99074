/*
 * Persists the chosen vehicle as JSON in the offline state store, reads it back and clears it. A
 * missing value, or one that fails to decode, yields null instead of throwing.
 */
package app.branorel.central.telemetry

import android.content.Context
import app.branorel.central.platform.device.AndroidOfflineStateStore

class SelectedVehicleStore(context: Context) {
    private val offlineState = AndroidOfflineStateStore(context)

    fun read(): BydVehicle? =
        offlineState.read().selectedVehicleJson?.let {
            runCatching { VehicleProfileCodec.decode(it) }.getOrNull()
        }

    fun write(vehicle: BydVehicle) {
        offlineState.saveSelectedVehicleJson(VehicleProfileCodec.encode(vehicle))
    }

    fun clear() {
        offlineState.saveSelectedVehicleJson(null)
    }
}
