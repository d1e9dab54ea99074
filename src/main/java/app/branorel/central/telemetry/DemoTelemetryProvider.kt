/*
 * Simulates a car for each tick. Pedal values come either from the screen or, when auto is on,
 * from a scripted 22-second cycle. Those values drive SimVehicle, which returns the speed, and
 * then SimPowerModel, which gets that new speed. read returns the speed with the pedal values
 * actually used. The caller sets the pace through dt, and start and stop do nothing.
 */
package app.branorel.central.telemetry

import app.branorel.central.byd.CarSample

/**
 * Provedor simulado. Por padrão reage aos pedais da tela. [auto] liga um ciclo
 * automático de acelerador e freio.
 */
class DemoTelemetryProvider : TelemetryProvider {
    override val available = true
    override val lastError: String? = null

    private val vehicle = SimVehicle()
    private val power = SimPowerModel()
    var params: SimParams = SimParams()

    var auto: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            // Turning auto on restarts the cycle at its first pause. Turning it off zeroes the
            // pedals so the last scripted values are not left held.
            if (value) cycleT = 0f else { throttle = 0f; brake = 0f }
        }

    private var throttlePedal = 0f
    var throttle: Float
        get() = throttlePedal
        set(value) { throttlePedal = value.coerceIn(0f, 1f) }

    private var brakePedal = 0f
    var brake: Float
        get() = brakePedal
        set(value) { brakePedal = value.coerceIn(0f, 1f) }

    private var cycleT = 0f

    val powerKw: Float get() = power.value

    override val status: String get() = if (auto) "ciclo automático" else "pedais na tela"

    override fun start() {}
    override fun stop() {}

    override fun read(dt: Float): CarSample {
        var effT = throttlePedal
        var effB = brakePedal
        if (auto) {
            cycleT += dt
            // Ciclo de 22 s: pausa, arrancada curta, aceleração forte, leve, frenagem.
            val (t, b) = cyclePedals(cycleT)
            effT = t; effB = b
            // The scripted values are written back so the visible pedals follow the cycle. They
            // are already within 0..1, so the clamping leaves them unchanged.
            throttle = effT
            brake = effB
        }
        val speedKmh = vehicle.advance(effT, effB, dt, params)
        power.update(speedKmh, effT, effB, dt, params)
        return CarSample(speedKmh, effT, effB)
    }

    private fun cyclePedals(t: Float): Pair<Float, Float> {
        // The time wraps every 22 s: t = 25 gives c = 3, which falls in the 2.3–3.5 pause, so both
        // pedals are 0.
        val c = t % 22f
        return when {
            c < 1.5f -> 0f to 0f
            c < 2.3f -> 0.85f to 0f
            c < 3.5f -> 0f to 0f
            c < 12f -> 0.95f to 0f
            c < 15f -> 0.3f to 0f
            c < 18.5f -> 0f to 0.55f
            else -> 0f to 0f
        }
    }
}
