/*
 * Turns gravity readings, or raw accelerometer readings when no gravity sensor exists, into a
 * smoothed pitch angle in degrees that is measured from a zero the user can set. Call start to
 * register the listener. After that, onSensorChanged keeps updating the filtered angle, inclineDeg
 * reads it against the offset, and calibrateZero moves that offset.
 */
package app.branorel.central.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Inclinação longitudinal em graus via sensor de gravidade (ou acelerômetro, se não
 * houver). Aproximação de pitch pelo vetor de gravidade (m/s²).
 */
class InclineSensor(context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val sensor: Sensor? =
        sensorManager?.getDefaultSensor(Sensor.TYPE_GRAVITY)
            ?: sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    // Low-pass simples pra suavizar a leitura.
    private var filt = 0f

    /**
     * The angle is written by the sensor callback and read through inclineDeg, which may run on
     * another thread.
     */
    @Volatile
    private var pitchDeg = 0f

    private var zeroOffset = 0f

    val available: Boolean get() = sensor != null

    fun start() {
        // Without a sensor, nothing is registered, so pitchDeg stays at 0.
        val s = sensor ?: return
        sensorManager?.registerListener(this, s, SensorManager.SENSOR_DELAY_UI)
    }

    fun stop() {
        sensorManager?.unregisterListener(this)
    }

    /** Considera [pitchDeg] atual como zero ("base/plano"). */
    fun calibrateZero() {
        zeroOffset = pitchDeg
    }

    /** Inclinação em graus relativa ao zero calibrado. */
    fun inclineDeg(): Float = pitchDeg - zeroOffset

    override fun onSensorChanged(event: SensorEvent) {
        val ax = event.values[0]
        val ay = event.values[1]
        val az = event.values[2]
        val horiz = Math.hypot(ax.toDouble(), az.toDouble())
        // Pitch comes from the y component set against the horizontal size of x and z: ay = -9.8
        // with ax = az = 0 gives 90°, and ay = 0 gives 0°.
        val raw = Math.toDegrees(Math.atan2((-ay).toDouble(), horiz)).toFloat()
        // Exponential low-pass: a jump from 0 to 10° shows 1.5° after one event and about 2.8°
        // after two.
        filt += 0.15f * (raw - filt)
        pitchDeg = filt
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
