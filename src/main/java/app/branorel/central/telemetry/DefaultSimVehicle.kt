/*
 * Builds the default simulated vehicle.
 */
package app.branorel.central.telemetry

/**
 * Omitted fields, such as wheel radius and brake deceleration, keep the config defaults.
 */
fun defaultSimVehicle() = SimVehicleConfig(
    id = "default",
    name = "Dinâmica padrão",
    massKg = 2185f,
    peakPowerKw = 390.6f,
    peakTorqueNm = 670f,
    topSpeedKmh = 180f,
    drivetrainEfficiency = 0.9f,
    dragCoefficient = 0.219f,
    frontalAreaM2 = 2.35f,
    rollingResistance = 0.011f,
    maxRegenKw = 120f,
)
