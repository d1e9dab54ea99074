package app.branorel.central.telemetry

/** Parâmetros da PLANTA da simulação (com defaults). */
data class SimParams(
    val maxPowerKw: Float = 250f,
    val coastRegenKw: Float = 35f,
    val brakeRegenKw: Float = 80f,
    val powerResponseS: Float = 0.25f,
    val vmaxKmh: Float = 180f,
    val vehicle: SimVehicleConfig = defaultSimVehicle(),
)
