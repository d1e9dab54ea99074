package app.branorel.central

import app.branorel.central.byd.DriveMode
import app.branorel.central.byd.GearPosition
import app.branorel.central.byd.VehicleBody

/**
 * Snapshot de telemetria do veículo.
 * `rpmReal` e `powerReal` indicam se o valor é real (`true`) ou estimado (`false`).
 */
data class Telemetry(
    val speedKmh: Float = 0f,
    val throttle: Float = 0f,
    val brake: Float = 0f,
    val rpm: Float = 750f,
    val rpmReal: Boolean = false,
    val gearVirtual: Int = 1,
    val gearReal: Int? = null,
    val gearPosition: GearPosition? = null,
    val powerKw: Float = 0f,
    val powerHp: Float = 0f,
    val powerReal: Boolean = false,
    val powerUnitHp: Boolean = false,
    val torqueNm: Float = 0f,
    val load: Float = 0f,
    /** Carga com sinal. */
    val signedLoad: Float = 0f,
    val overrun: Boolean = false,
    /** Inclinação em graus; só vale quando `inclineAvailable` é verdadeiro. */
    val inclineDeg: Float = 0f,
    val inclineAvailable: Boolean = false,
    val kickdown: Boolean = false,
    val throttleRate: Float = 0f,
    val shifting: Boolean = false,
    val driveMode: DriveMode? = null,
    /** Temperatura do pacote em °C. */
    val batteryTemperatureC: Float? = null,
    /** SoC em %. */
    val socPercent: Float? = null,
    val rangeKm: Float? = null,
    val odometerKm: Float? = null,
    val body: VehicleBody? = null,
    val tripAKm: Float? = null,
    val tripBKm: Float? = null,
    val clock: String? = null,
    val batteryHealthPercent: Int? = null,
    val cellMinVolts: Float? = null,
    val cellMaxVolts: Float? = null,
    val auxBatteryVolts: Float? = null
)
