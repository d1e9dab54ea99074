/*
 * Holds one monitoring reading as a serializable record: a required timestamp string plus optional
 * position, speed, turn-signal, battery, power and range values.
 */
package app.branorel.central.monitoring

import kotlinx.serialization.Serializable

/**
 * When decoding, fields left out of the input become null through their defaults, but a missing
 * occurredAt fails because it has no default.
 */
@Serializable
data class MonitoringSample(
    val occurredAt: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracyM: Double? = null,
    val speedKmh: Double? = null,
    val vehicleSpeedKmh: Double? = null,
    val turnLeft: Boolean? = null,
    val turnRight: Boolean? = null,
    val batteryPercent: Double? = null,
    val batteryTempC: Double? = null,
    val powerKw: Double? = null,
    val rangeKm: Double? = null,
)
