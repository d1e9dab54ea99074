package app.branorel.central

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.bydauto.StandInCar
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.work.Configuration
import androidx.work.WorkManager
import app.branorel.central.byd.DriveMode
import app.branorel.central.byd.GearPosition
import app.branorel.central.platform.PlatformTestSupport
import app.branorel.central.platform.PlatformTestSupport.context
import app.branorel.central.platform.PlatformTestSupport.waitUntil
import app.branorel.central.telemetry.TelemetryKind
import app.branorel.central.telemetry.TelemetryPrefs
import app.branorel.central.telemetry.VehicleProfileRuntime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import standin.platform.PlatformStandIn

/** The telemetry jobs as the program runs them: DriveNoiseService → DriveNoiseRuntime → TelemetryHub. */
@RunWith(RobolectricTestRunner::class)
class DriveNoiseTelemetryTest {
    private lateinit var server: PlatformStandIn

    @Before
    fun freshProcess() {
        server = PlatformTestSupport.freshPlatform()
        StandInCar.reset()
        // The runtimes are process singletons; each test starts as a new process would.
        DriveNoiseRuntime.stop()
        for (field in listOf("hub", "inclineSensor")) {
            DriveNoiseRuntime::class.java.getDeclaredField(field).apply { isAccessible = true }.set(DriveNoiseRuntime, null)
        }
        // On the device androidx.startup initializes WorkManager (the app's update checks).
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().build())
        VehicleProfileRuntime.forget()
        VehicleProfileRuntime.stop()
    }

    @After
    fun stopService() {
        Robolectric.buildService(DriveNoiseService::class.java, Intent(DriveNoiseService.ACTION_STOP)).create().startCommand(0, 2)
    }

    private fun startService() {
        val intent = Intent(context, DriveNoiseService::class.java).setAction(DriveNoiseService.ACTION_START)
        Robolectric.buildService(DriveNoiseService::class.java, intent).create().startCommand(0, 1)
    }

    private val telemetry get() = DriveNoiseRuntime.telemetry

    @Test
    fun theCarsReadingsArePublished() {
        StandInCar.set("speed", 63); StandInCar.set("gear", 2); StandInCar.set("soc", 71); StandInCar.set("tyre.3", 207)
        startService()
        assertEquals(TelemetryKind.VEHICLE_API, DriveNoiseRuntime.sourceKind)
        waitUntil(what = "car telemetry") { telemetry.speedKmh == 63f && telemetry.socPercent == 71f }
        assertEquals(GearPosition.DRIVE, telemetry.gearPosition)
        assertEquals(systemClockText(), telemetry.clock)
        val myCar = telemetry.toMyCarSnapshot()
        assertEquals(98, myCar.healthPercent)
        assertEquals(12.6f, myCar.auxVolts!!, 1e-4f)
        assertEquals(30, myCarTyrePsi(myCar.tyreRlKpa))
        assertEquals(36, myCarTyrePsi(myCar.tyreFlKpa))

        StandInCar.set("speed", 20); StandInCar.set("gear", 3); StandInCar.remove("soc"); StandInCar.set("driveMode", 2)
        waitUntil(what = "new car state") { telemetry.speedKmh == 20f && telemetry.socPercent == null }
        assertEquals(GearPosition.PARK, telemetry.gearPosition)
        assertEquals(DriveMode.SPORT, telemetry.driveMode)
    }

    @Test
    fun theInclineSensorIsStartedAndItsReadingHandedOn() {
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)
        shadowOf(manager).addSensor(gravity)
        startService()
        val uphill = SensorEventBuilder.newBuilder().setSensor(gravity).setValues(floatArrayOf(0f, -1.7f, 9.65f)).build()
        repeat(100) { shadowOf(manager).sendSensorEventToListeners(uphill) }
        waitUntil(what = "incline") { telemetry.inclineAvailable && telemetry.inclineDeg in 9.9f..10.1f }
    }

    @Test
    fun gpsIsChosenAndItsSpeedPublished() {
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        startService()
        DriveNoiseRuntime.setSource(TelemetryKind.GPS)
        assertEquals(TelemetryKind.GPS, TelemetryPrefs.load(context))
        assertEquals(DriveNoiseService.ACTION_LOCATION_ON, shadowOf(context as android.app.Application).nextStartedService.action)
        for (i in 1..20) {
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = -23.5; longitude = -46.6; speed = 50f / 3.6f; accuracy = 5f
                elapsedRealtimeNanos = (SystemClock.elapsedRealtime() + i * 500L) * 1_000_000L
            })
            shadowOf(Looper.getMainLooper()).idle()
        }
        waitUntil(what = "gps speed") { telemetry.speedKmh in 49f..51f }
        assertEquals(null, telemetry.socPercent)
    }

    @Test
    fun withoutTheCarTheDemoDrivesOnTheRuntimesPedals() {
        StandInCar.setPresent(false)
        startService()
        assertEquals(TelemetryKind.DEMO, DriveNoiseRuntime.sourceKind)
        DriveNoiseRuntime.setSimPedals(throttle = 1f)
        waitUntil(what = "demo acceleration") { telemetry.speedKmh > 30f && telemetry.powerKw > 0f }
        DriveNoiseRuntime.setSimPedals(throttle = 0f, brake = 1f)
        waitUntil(what = "demo braking") { telemetry.speedKmh == 0f }
    }

    @Test
    fun vehicleProfilesAreListedSelectedAndApplied() {
        startService()
        waitUntil(what = "profiles") { !VehicleProfileRuntime.state.value.isLoading }
        val state = VehicleProfileRuntime.state.value
        assertEquals(listOf("dolphin", "seal", "electric-hatch"), state.vehicles.map { it.id })
        assertEquals(false, state.offline)
        assertTrue(VehicleProfileRuntime.select("dolphin"))
        assertEquals(1658f, DriveNoiseRuntime.simulationVehicle.massKg, 0f)

        // A forgotten vehicle stays forgotten when the list is fetched again.
        VehicleProfileRuntime.forget()
        VehicleProfileRuntime.retry()
        waitUntil(what = "profiles again") { VehicleProfileRuntime.state.value.vehicles.size == 3 }
        assertEquals(null, VehicleProfileRuntime.state.value.selected)

        VehicleProfileRuntime.refresh("Tesla")
        waitUntil(what = "empty list") { !VehicleProfileRuntime.state.value.isLoading }
        assertEquals(emptyList<String>(), VehicleProfileRuntime.state.value.vehicles.map { it.id })
        assertEquals(false, VehicleProfileRuntime.state.value.offline)

        server.unavailable = true
        VehicleProfileRuntime.retry()
        waitUntil(what = "offline") { VehicleProfileRuntime.state.value.offline }
    }
}
