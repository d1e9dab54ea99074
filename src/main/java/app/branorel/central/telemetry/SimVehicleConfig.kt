/*
 * Holds the serializable physical parameters of a simulated vehicle: mass, power, torque,
 * aerodynamic and rolling losses, and regeneration limits.
 */
package app.branorel.central.telemetry

import kotlinx.serialization.Serializable

/**
 * The last four fields have defaults, so serialized data may omit them.
 */
@Serializable
data class SimVehicleConfig(
    val id: String,
    val name: String,
    val massKg: Float,
    val peakPowerKw: Float,
    val peakTorqueNm: Float,
    val topSpeedKmh: Float,
    val drivetrainEfficiency: Float,
    val dragCoefficient: Float,
    val frontalAreaM2: Float,
    val rollingResistance: Float,
    val maxRegenKw: Float,
    val coastRegenKw: Float = 35f,
    val wheelRadiusM: Float = 0.33f,
    val reductionRatio: Float = 9f,
    val maxBrakeDecelMps2: Float = 8f,
)
