/*
 * Adapts CarApi to the TelemetryProvider contract. Availability, error and speed all come straight
 * from CarApi. start and stop are no-ops, so each read and each readExtras call polls CarApi
 * directly.
 */
package app.branorel.central.telemetry

import android.content.Context

import app.branorel.central.byd.CarApi
import app.branorel.central.byd.CarSample

/**
 * Origem "API direta": telemetria real do veículo via CarApi.
 */
class VehicleApiProvider(context: Context) : TelemetryProvider {
    val carApi = CarApi(context)

    override val available: Boolean get() = carApi.speedAvailable
    override val lastError: String? get() = carApi.lastError
    override val status: String
        get() = when {
            available -> "lendo veículo"
            lastError != null -> "BYD indisponível: ${lastError}"
            else -> "API indisponível"
        }

    override fun start() {}
    override fun stop() {}
    override fun read(dt: Float): CarSample? = carApi.readSpeed()

    /** Leituras extras do veículo. */
    fun readExtras(): VehicleExtras {
        val isHp = carApi.isPowerUnitHp()
        val rawKw = carApi.readEnginePowerRaw()
        // Converte cv para kW quando o veículo reporta a potência em cv.
        val kw = if (rawKw != null) (if (isHp) rawKw * 0.7355f else rawKw) else null

        // trips is a pair whose first and second values fill tripAKm and tripBKm below.
        val trips = carApi.readTrips()
        val pack = carApi.readBatteryPack()

        // Contexto do motor
        val realRpm = carApi.readRealEngineRpm()
        val petrolGear = carApi.readGearReal()
        // readGearPosition feeds gearPosition, while readGearReal above feeds petrolGear.
        val gearPosition = carApi.readGearPosition()
        val dmode = carApi.readDriveMode()

        // Bateria
        val battTemp = carApi.readBatteryTemperatureC()
        val elecRange = carApi.readElecRangeKm()
        val batteryPercent = carApi.readBatteryPercent()
        val odo = carApi.readOdometerKm()
        val body = carApi.readBody()

        // The hub calls this on every non-null read while VEHICLE_API is active, so all of these
        // CarApi reads repeat each frame.
        return VehicleExtras(
            realRpm = realRpm,
            gearPosition = gearPosition,
            gearReal = petrolGear,
            driveMode = dmode,
            unitIsHp = isHp,
            powerRealKw = kw,
            batteryTemperatureC = battTemp,
            rangeKm = elecRange,
            batteryPercent = batteryPercent,
            odometerKm = odo,
            body = body,
            tripAKm = trips.first,
            tripBKm = trips.second,
            batteryHealthPercent = pack.healthPercent,
            cellMinVolts = pack.cellMinVolts,
            cellMaxVolts = pack.cellMaxVolts,
            auxBatteryVolts = pack.auxVolts,
        )
    }
}
