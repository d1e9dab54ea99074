package app.branorel.central.telemetry

import kotlinx.serialization.Serializable

/**
 * Um carro do catálogo, com a configuração usada pelo simulador ([simulation]).
 */
@Serializable
data class BydVehicle(
    val publicId: String? = null,
    val id: String,
    val name: String,
    val status: String,
    val manufacturer: String = "",
    val market: String = "",
    val propulsion: String = "",
    val simulation: SimVehicleConfig,
)
