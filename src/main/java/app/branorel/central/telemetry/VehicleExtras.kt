package app.branorel.central.telemetry

import app.branorel.central.byd.DriveMode
import app.branorel.central.byd.GearPosition
import app.branorel.central.byd.VehicleBody

/**
 * Additional vehicle signals. Every field is optional and defaults to `null` = "not provided".
 */
data class VehicleExtras(
    /** Real engine RPM; null if not provided. */
    val realRpm: Float? = null,

    /** Raw actual gear. */
    val gearReal: Int? = null,

    /** Gear position selected by the driver. */
    val gearPosition: GearPosition? = null,

    /** Drive mode selected by the driver. */
    val driveMode: DriveMode? = null,

    /** True when power values are expressed in h.p. instead of kW. */
    val unitIsHp: Boolean = false,

    /** Real drivetrain power, kW; null if not provided. */
    val powerRealKw: Float? = null,

    /** Battery temperature, °C; null if not provided. */
    val batteryTemperatureC: Float? = null,

    /** Remaining range, km; null if not provided. */
    val rangeKm: Float? = null,

    /** Battery level, %; null if not provided. */
    val batteryPercent: Float? = null,

    /** Odometer, km; null if not provided. */
    val odometerKm: Float? = null,

    /** Body and comfort states. */
    val body: VehicleBody? = null,

    /** Trip counters A/B in km; null if not provided. */
    val tripAKm: Float? = null,
    val tripBKm: Float? = null,

    /** State of health of the traction battery, %; null if not provided. */
    val batteryHealthPercent: Int? = null,

    /** Lowest / highest traction-cell voltage, V; null if not provided. */
    val cellMinVolts: Float? = null,
    val cellMaxVolts: Float? = null,

    /** Voltage of the auxiliary battery, V; null if not provided. */
    val auxBatteryVolts: Float? = null
)
