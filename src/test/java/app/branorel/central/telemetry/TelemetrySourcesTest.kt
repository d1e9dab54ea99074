package app.branorel.central.telemetry

import android.Manifest
import android.app.Application
import android.content.Context
import android.hardware.bydauto.StandInCar
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TelemetrySourcesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before @After
    fun parkedCar() = StandInCar.reset()

    @Test
    fun gpsSpeedIsRateLimitedAndNetworkFixesWaitForGps() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val hub = TelemetryHub(app)
        hub.select(TelemetryKind.GPS)
        hub.start()
        fun feed(provider: String, kmh: Float, atMs: Long) {
            shadowOf(lm).simulateLocation(fix(provider, kmh / 3.6f, atMs))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // 12 km/h per second of fix interval: the first fix counts as 0.5 s.
        feed(LocationManager.GPS_PROVIDER, 100f, 0L)
        assertEquals(6f, hub.read(0.001f)!!.sample.speedKmh, 0.1f)
        // A network fix 1 s after a GPS fix is dropped; the next GPS fix, 1.5 s on, adds 18 km/h.
        feed(LocationManager.NETWORK_PROVIDER, 0f, 1000L)
        feed(LocationManager.GPS_PROVIDER, 100f, 1500L)
        var speed = 0f
        repeat(40) { speed = hub.read(0.2f)!!.sample.speedKmh }
        assertEquals(24f, speed, 0.1f)
        // Without a trusted speed (50 m accuracy) the distance counts over the real gap: 8 m in 4 s is 7.2 km/h.
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 0f, 5500L).apply { accuracy = 50f; latitude += 8 / 111_195.0 })
        shadowOf(Looper.getMainLooper()).idle()
        repeat(40) { speed = hub.read(0.2f)!!.sample.speedKmh }
        assertEquals(7.2f, speed, 0.2f)
    }

    @Test
    fun demoAutoCycleAcceleratesThenBrakes() {
        StandInCar.setPresent(false)
        val hub = TelemetryHub(app)
        hub.demo.auto = true
        // The cycle opens with 1.5 s of no pedal: the car stays at rest.
        repeat(28) { assertEquals(0f, hub.read(0.05f)!!.sample.speedKmh) }
        var top = 0f
        for (i in 1..12 * 20) top = maxOf(top, hub.read(0.05f)!!.sample.speedKmh)
        assertTrue(top > 50f)
        for (i in 1..7 * 20) hub.read(0.05f)
        assertTrue(hub.read(0.05f)!!.sample.speedKmh < top)
    }

    @Test
    fun theSavedChoiceWinsAtTheNextStart() {
        TelemetryHub(app).select(TelemetryKind.DEMO)
        assertEquals(TelemetryKind.DEMO, TelemetryHub(app).kind)

        StandInCar.setPresent(false)
        TelemetryHub(app).select(TelemetryKind.VEHICLE_API)
        val hub = TelemetryHub(app)
        assertEquals(TelemetryKind.VEHICLE_API, hub.kind)
        assertNull(hub.read(0.05f))
        assertTrue(hub.status.startsWith("BYD indisponível"))
    }

    private fun fix(provider: String, speedMs: Float, atMs: Long) = Location(provider).apply {
        latitude = -23.5; longitude = -46.6
        speed = speedMs; accuracy = 5f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = (SystemClock.elapsedRealtime() + atMs) * 1_000_000L
    }
}
