/*
 * Computes a smoothed motor power from speed and pedals for the simulation. update is called once
 * per step, value holds the state between calls, and reset returns it to zero.
 */
package app.branorel.central.telemetry

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sign
import kotlin.math.sqrt

/**
 * Potência em kW: positivo = tração, negativo = regeneração.
 * Segue o alvo com um filtro de 1ª ordem (constante de tempo powerResponseS).
 */
class SimPowerModel {
    var value: Float = 0f
        private set

    fun reset() { value = 0f }

    fun update(speedKmh: Float, throttle: Float, brake: Float, dt: Float, p: SimParams): Float {
        // Top speed is floored at 30 km/h, so normalization never divides by a tiny value.
        val sNorm = (speedKmh / max(p.vehicle.topSpeedKmh, 30f)).coerceIn(0f, 1f)
        val th = throttle.coerceIn(0f, 1f)
        val br = brake.coerceIn(0f, 1f)
        // Below 1 km/h the power is zero, and brake wins over throttle. Regen scales with
        // normalized speed, floored at 0.15, so it never vanishes at low speed.
        val target = when {
            speedKmh < 1f -> 0f
            br > 0.01f -> -p.vehicle.maxRegenKw * br * max(sNorm, 0.15f)
            th < 0.02f -> -p.vehicle.coastRegenKw * max(sNorm, 0.15f)
            else -> p.vehicle.peakPowerKw * th * max(sqrt(sNorm), 0.05f)
        }
        // Sinal invertido: zera antes de seguir pro outro lado.
        if (sign(target) != sign(value) && target != 0f) value = 0f
        // With dt 0.05 s and a response of 0.25 s, alpha is about 0.18, so each step closes 18% of
        // the gap.
        val a = 1f - exp((-max(dt, 0f) / max(p.powerResponseS, 0.01f)).toDouble()).toFloat()
        value += (target - value) * a
        return value
    }
}
