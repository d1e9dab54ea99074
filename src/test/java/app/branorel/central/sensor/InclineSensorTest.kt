package app.branorel.central.sensor

import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class InclineSensorTest {
    @Test
    fun pitchIsSmoothedAndCalibrationSetsTheZero() {
        val app: Application = ApplicationProvider.getApplicationContext()
        val manager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)
        shadowOf(manager).addSensor(gravity)
        val incline = InclineSensor(app)
        incline.start()
        // Gravity 30° off the device's x-z plane.
        val event = SensorEventBuilder.newBuilder().setSensor(gravity).setValues(floatArrayOf(0f, -4.905f, 8.496f)).build()
        shadowOf(manager).sendSensorEventToListeners(event)
        assertEquals(4.5f, incline.inclineDeg(), 0.05f)
        repeat(100) { shadowOf(manager).sendSensorEventToListeners(event) }
        assertEquals(30f, incline.inclineDeg(), 0.05f)
        incline.calibrateZero()
        incline.calibrateZero()
        assertEquals(0f, incline.inclineDeg(), 0.001f)
        incline.stop()
    }
}
