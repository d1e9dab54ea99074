/*
 * Converts a BydVehicle profile to and from JSON text, using one Json configuration for both
 * directions.
 */
package app.branorel.central.telemetry

import kotlinx.serialization.json.Json

/**
 * JSON encoding and decoding of a [BydVehicle] profile.
 */
object VehicleProfileCodec {
    private val json = Json {
        // Lets decode read JSON that has keys the class lacks, rather than failing.
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    fun encode(vehicle: BydVehicle): String =
        json.encodeToString(BydVehicle.serializer(), vehicle)

    fun decode(raw: String): BydVehicle =
        json.decodeFromString(BydVehicle.serializer(), raw)
}
