/*
 * Advances the simulated speed by one explicit Euler step per call from pedal inputs and the
 * vehicle configuration. speedKmh holds the state between calls, and reset returns it to rest.
 */
package app.branorel.central.telemetry

import kotlin.math.max
import kotlin.math.sqrt

/**
 * Dinâmica longitudinal — F = m·dv/dt, integração de Euler explícita.
 * Abaixo de 0,5 m/s a tração vem do torque de pico na roda; acima, da potência disponível.
 * A velocidade resultante fica limitada entre 0 e a velocidade máxima do veículo.
 */
class SimVehicle {
    var speedKmh: Float = 0f
        private set

    fun reset() { speedKmh = 0f }

    fun advance(throttle: Float, brake: Float, dt: Float, p: SimParams): Float {
        val v = speedKmh / 3.6f
        // 0.6125 is half of the air density 1.225 kg/m³, which makes this the drag force
        // ½·ρ·Cd·A·v².
        val dragN = p.vehicle.dragCoefficient * 0.6125f * p.vehicle.frontalAreaM2 * v * v
        val rollingN = p.vehicle.rollingResistance * p.vehicle.massKg * 9.80665f
        val brakeN = brake.coerceIn(0f, 1f) * p.vehicle.massKg * p.vehicle.maxBrakeDecelMps2
        val sNorm = (speedKmh / max(p.vehicle.topSpeedKmh, 30f)).coerceIn(0f, 1f)
        val powerBudgetW = p.vehicle.peakPowerKw * 1000f * throttle.coerceIn(0f, 1f) *
            max(sqrt(sNorm), 0.05f) * p.vehicle.drivetrainEfficiency
        val tractionN = if (v > 0.5f) {
            powerBudgetW / v
        } else {
            p.vehicle.peakTorqueNm / p.vehicle.wheelRadiusM * throttle.coerceIn(0f, 1f)
        }
        val accel = (tractionN - dragN - rollingN - brakeN) / p.vehicle.massKg
        // The result is clamped to the range from 0 to the vehicle's top speed, so drag and
        // braking never push the speed below zero.
        speedKmh = (speedKmh + accel * 3.6f * max(dt, 0f)).coerceIn(0f, p.vehicle.topSpeedKmh)
        return speedKmh
    }
}
