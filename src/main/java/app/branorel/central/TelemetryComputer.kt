/*
 * Builds one Telemetry record per sensor sample. Real RPM, power and incline are used when
 * present; otherwise the supplied virtual or estimated values are used. Filtered acceleration and
 * power, plus the previous speed, throttle and gear, persist between calls. So compute must run
 * once per sample, in time order, with dt in seconds since the previous call.
 */
package app.branorel.central

import app.branorel.central.byd.CarSample
import app.branorel.central.byd.DriveMode
import app.branorel.central.byd.GearPosition
import kotlin.math.exp
import kotlin.math.sign

/**
 * Convierte una muestra cruda de sensores (CarSample) en la [Telemetry].
 * Las entradas reales con valor null se sustituyen por su valor virtual o estimado.
 *
 * El RPM y la marcha virtuales son una APROXIMACIÓN; el resto de magnitudes son derivadas/medidas.
 */
class TelemetryComputer(private val massKg: Float = 2055f) {
    /**
     * Exponential filter states that start at zero, so early outputs ramp up from zero.
     */
    private var accelFilt = 0f; private var powerFilt = 0f
    private var prevSpeedKmh = 0f; private var prevThrottle = 0f
    /**
     * shiftTimer holds the seconds left on the shift flag. prevGear starts at 1, so a first
     * virtualGear other than 1 counts as a shift.
     */
    private var shiftTimer = 0f; private var prevGear = 1

    fun compute(
        raw: CarSample,
        realRpm: Float?,
        gearReal: Int?,
        gearPosition: GearPosition?,
        powerReal: Float?,
        inclineDeg: Float?,
        unitIsHp: Boolean,
        virtualRpm: Float,
        virtualGear: Int,
        load: Float,
        signedLoad: Float,
        dt: Float,
        driveMode: DriveMode? = null
    ): Telemetry {
        // RPM: real si está disponible; si no, el virtual es APROXIMADO
        val rpm = realRpm ?: virtualRpm

        // Transmisión: detección y temporización del cambio
        if (virtualGear != prevGear) shiftTimer = 0.25f else shiftTimer = (shiftTimer - dt).coerceAtLeast(0f)
        prevGear = virtualGear
        val shifting = shiftTimer > 0f

        val v = raw.speedKmh / 3.6f
        // Acceleration in m/s²; dt of zero gives 0. On the first call prevSpeedKmh is 0, so a car
        // already moving produces a spike that the filter softens.
        val accRaw = if (dt > 0f) ((raw.speedKmh - prevSpeedKmh) / 3.6f) / dt else 0f
        // The blend weight is 1 - e^(-5·dt); at dt = 0.1 s it is about 0.39 of the gap per sample.
        accelFilt += (accRaw - accelFilt) * (1f - exp(-5f * dt))
        // Potencia de tracción estimada (kW): inercia + aerodinámica + rodadura
        val fRoll = massKg * 0.012f * 9.81f
        val fAero = 0.372f * v * v
        // Newtons times m/s gives watts, and dividing by 1000 gives kW. sign(v) drops the drag
        // terms at standstill, and deceleration can make pTrac negative.
        val pTrac = ((massKg * accelFilt) + (fAero + fRoll) * sign(v)) * v / 1000f
        powerFilt += (pTrac - powerFilt) * (1f - exp(-4f * dt))
        val power = powerReal ?: powerFilt          // real si hay; si no, estimada (incluye regen negativa)

        // Throttle derivado y pedal a fondo
        val thrR = if (dt > 0f) (raw.throttle - prevThrottle) / dt else 0f
        val thrFull = raw.throttle >= 0.90f

        // 100 kW at 3000 rpm gives about 318 N·m. At or below 300 rpm the torque is forced to 0.
        val torque = if (rpm > 300f) (NM_PER_KW_RPM * power / rpm) else 0f

        // This must follow the derivatives above, which read the previous values.
        prevSpeedKmh = raw.speedKmh; prevThrottle = raw.throttle

        return Telemetry(
            speedKmh = raw.speedKmh, throttle = raw.throttle, brake = raw.brake,
            rpm = rpm, rpmReal = realRpm != null,
            gearVirtual = virtualGear, gearReal = gearReal, gearPosition = gearPosition,
            powerKw = power, powerHp = power / KW_PER_HP, powerReal = powerReal != null, powerUnitHp = unitIsHp,
            torqueNm = torque,
            load = load.coerceIn(0f, 1f), signedLoad = signedLoad.coerceIn(-1f, 1f),
            overrun = signedLoad < -0.05f,
            inclineDeg = inclineDeg ?: 0f, inclineAvailable = inclineDeg != null,
            kickdown = thrFull, throttleRate = thrR, shifting = shifting, driveMode = driveMode
        )
    }
    companion object {
        const val KW_PER_HP = 0.7355f
        private const val NM_PER_KW_RPM = 9549f
    }
}
