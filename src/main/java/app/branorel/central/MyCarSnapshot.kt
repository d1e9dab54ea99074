package app.branorel.central

/** Latest car snapshot. `null` = not available (unknown). */
data class MyCarSnapshot(
    /** Battery state-of-health in percent. */
    val healthPercent: Int? = null,
    /** Lowest battery cell voltage. */
    val cellMinVolts: Float? = null,
    /** Highest battery cell voltage. */
    val cellMaxVolts: Float? = null,
    /** Auxiliary battery voltage. */
    val auxVolts: Float? = null,
    val socPercent: Float? = null,
    val rangeKm: Float? = null,
    val batteryTempC: Float? = null,
    val tyreFlKpa: Int? = null,
    val tyreFrKpa: Int? = null,
    val tyreRlKpa: Int? = null,
    val tyreRrKpa: Int? = null,
)

/** The car's readings from the published telemetry, as the My Car panel shows them. */
fun Telemetry.toMyCarSnapshot(): MyCarSnapshot = MyCarSnapshot(
    healthPercent = batteryHealthPercent,
    cellMinVolts = cellMinVolts,
    cellMaxVolts = cellMaxVolts,
    auxVolts = auxBatteryVolts,
    socPercent = socPercent,
    rangeKm = rangeKm,
    batteryTempC = batteryTemperatureC,
    tyreFlKpa = body?.tyreFrontLeft?.pressureKpa,
    tyreFrKpa = body?.tyreFrontRight?.pressureKpa,
    tyreRlKpa = body?.tyreRearLeft?.pressureKpa,
    tyreRrKpa = body?.tyreRearRight?.pressureKpa,
)
