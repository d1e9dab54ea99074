/*
 * One raw telemetry sample as every source delivers it: speed and the two pedals.
 */
package app.branorel.central.byd

/** Velocidade em km/h e pedais em 0..1 (acelerador e freio). */
data class CarSample(
    val speedKmh: Float,
    val throttle: Float,
    val brake: Float,
)
