package app.branorel.central

import android.app.Application
import android.app.Service
import android.content.Intent
import android.hardware.bydauto.StandInCar
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import app.branorel.central.audio.AudioAssets
import app.branorel.central.audio.AudioPreset
import app.branorel.central.audio.EngineParams
import app.branorel.central.audio.PresetStore
import app.branorel.central.audio.VehiclePreset
import app.branorel.central.platform.install.InstalledPackageRecord
import app.branorel.central.platform.install.InstalledPackageRegistry
import app.branorel.central.telemetry.defaultSimVehicle
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlin.math.sin
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DriveNoiseRuntimeTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** The runtime is a process singleton: each test starts with a new telemetry hub, as a new process. */
    @Before
    fun freshHub() {
        DriveNoiseRuntime.stop()
        StandInCar.reset()
        DriveNoiseRuntime::class.java.getDeclaredField("hub").apply { isAccessible = true }.set(DriveNoiseRuntime, null)
    }

    @After
    fun stop() {
        DriveNoiseRuntime.stop()
        DriveNoiseRuntime.releaseVehicle()
        DriveNoiseRuntime.applySimulationVehicle(defaultSimVehicle())
        ShadowLooper.idleMainLooper()
        StandInCar.reset()
    }

    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${DriveNoiseRuntime.telemetry}" }
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    /**
     * A sample folder as the APK's bundled folders are extracted; canActivate accepts those by its
     * own rule (only audio/packages needs an active lease).
     */
    private fun samplesFolder(): AudioPreset.Samples {
        val dir = File(app.filesDir, "audio/samples/V8").apply { mkdirs() }
        File(dir, "manifest.json").writeText("""{"vmax_kmh":180,"preset_models":[{"name":"Rua"},{"name":"Pista"}]}""")
        File(dir, "engine.wav").writeBytes(ByteArray(4))
        return AudioPreset.Samples("Amostras — V8", dir.path)
    }

    @Test
    fun serviceRunsInTheForegroundAndItsStopActionStopsTheRuntimes() {
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        val start = Intent(app, DriveNoiseService::class.java).setAction(DriveNoiseService.ACTION_START)
        val controller = Robolectric.buildService(DriveNoiseService::class.java, start).create()
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(start, 0, 1))
        val service = shadowOf(controller.get())
        assertEquals(1801, service.lastForegroundNotificationId)
        assertTrue(DriveNoiseRuntime.bydApiChecked)
        val stop = shadowOf(service.lastForegroundNotification.actions.single().actionIntent).savedIntent
        assertEquals(DriveNoiseService.ACTION_STOP, stop.action)
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(stop, 0, 2))
        assertTrue(service.isStoppedBySelf)
        assertTrue(service.isForegroundStopped)
        assertFalse(DriveNoiseRuntime.bydApiChecked)
        controller.destroy()
    }

    @Test
    fun telemetryLoopDrivesTheEngineAndThePcmObserverFeedsTheVisualiser() {
        StandInCar.set("speed", "80")
        StandInCar.set("accel", "50")
        StandInCar.set("gear", "2")
        val factory = EngineParams.parse("{}")!!
        DriveNoiseRuntime.applyEngineParams(factory, factory)
        DriveNoiseRuntime.start(app)
        await("gear 2 at 80 km/h") { DriveNoiseRuntime.telemetry.gearVirtual == 2 && DriveNoiseRuntime.telemetry.rpm > 4300f }
        val t = DriveNoiseRuntime.telemetry
        assertEquals(80f, t.speedKmh)
        assertEquals(0.5f, t.load, 0.01f)
        val dash = t.toBranoRelTelemetry(DriveNoiseRuntime.engineBase, DriveNoiseRuntime.manager.effectiveUpshiftRpm(), DriveNoiseRuntime.manager.effectiveDownshiftRpm())
        assertEquals(6500f, dash.shiftUpRpm!!)
        assertEquals(t.rpm, dash.rpm)

        DriveNoiseRuntime.manager.primary.engine.pcmObserver!!.invoke(FloatArray(1024) { 0.5f * sin(it * 0.05f) })
        await("audio frame") { DriveNoiseRuntime.audioFrame != null }
        DriveNoiseRuntime.stop()
        assertNull(DriveNoiseRuntime.manager.primary.engine.pcmObserver)
    }

    @Test
    fun engineParamsAreAdaptedToTheSimulatedVehicleOnce() {
        val half = defaultSimVehicle().copy(topSpeedKmh = 90f)
        val params = EngineParams.parse("""{"gear_ratios":[10,5]}""")!!
        DriveNoiseRuntime.applySimulationVehicle(half)
        DriveNoiseRuntime.applyEngineParams(params, params)
        assertEquals(listOf(20f, 10f), DriveNoiseRuntime.engineBase!!.gearRatios)
        DriveNoiseRuntime.applySimulationVehicle(half)
        assertEquals(listOf(20f, 10f), DriveNoiseRuntime.engineBase!!.gearRatios)
        assertEquals(listOf(20f, 10f), EngineParams.parse(DriveNoiseRuntime.manager.engineJson!!)!!.gearRatios)
    }

    @Test
    fun activatingAnInstalledPackageEndsAtTheLicenceCheckWithTheSoundOff() {
        val registry = InstalledPackageRegistry(app.filesDir)
        File(app.filesDir, "audio/packages").mkdirs()
        File(app.filesDir, "audio/packages/v12.evs").writeBytes("EVSAMP01".toByteArray())
        registry.recordInstalled(
            InstalledPackageRecord(
                packageId = "pkg-1", productId = "prod-1", productVersionId = "ver-1", activationId = "act-1",
                packageHash = "00", contentVersion = "1", fileName = "v12.evs", licenseEpoch = 1, leaseSequence = 1,
                leaseExpiresAt = Instant.now().plus(Duration.ofDays(1)).toString(), installedAt = Instant.now().toString(),
                deviceId = "device-1", compactLease = "not-a-lease",
            ),
        )
        DriveNoiseRuntime.start(app)
        val preset = AudioAssets.load(app).single { it.label == "BranoRel — v12" }
        DriveNoiseRuntime.activateVehicle(app, preset)
        DriveNoiseRuntime.setAudioEnabled(true)
        assertNull(DriveNoiseRuntime.vehicle)
        assertFalse(DriveNoiseRuntime.soundOn)
        assertFalse(DriveNoiseRuntime.manager.isRunning)
        assertFalse(DriveNoiseRuntime.audioAuthorization.value)
        assertTrue(registry.records().isEmpty())
    }

    @Test
    fun savedPresetModelAndAutoStartApplyOnActivationAndStart() {
        val preset = samplesFolder()
        val key = PresetStore.vehicleKey(preset)
        val saved = VehiclePreset("""{"idle_rpm":900,"gear_ratios":[50,25]}""", """{"idle_rpm":950}""", emptyList())
        PresetStore.save(app, key, "Minha", preset.label, saved)
        PresetStore.setLastPresetName(app, key, "Minha")
        PresetStore.setLastModelPresetName(app, key, "Pista")
        PresetStore.setAutoStartSound(app, true)
        DriveNoiseRuntime.start(app)
        DriveNoiseRuntime.activateVehicle(app, preset)
        assertEquals(900f, DriveNoiseRuntime.engineBase!!.idleRpm)
        assertEquals(950f, DriveNoiseRuntime.engineSport!!.idleRpm)
        assertEquals(listOf(50f, 25f), DriveNoiseRuntime.engineBase!!.gearRatios)
        assertEquals("Pista", DriveNoiseRuntime.applySavedModelPreset(app, preset))
        assertEquals(key, PresetStore.lastVehicleKey(app))
        assertFalse(DriveNoiseRuntime.soundOn)
        DriveNoiseRuntime.start(app)
        assertTrue(DriveNoiseRuntime.soundOn)
    }

    @Test
    fun invalidatingThePlayingPackageFadesOutAndANewSwitchCancelsTheFade() {
        val preset = samplesFolder()
        DriveNoiseRuntime.start(app, manageAudioForegroundShare = false)
        DriveNoiseRuntime.activateVehicle(app, preset)
        DriveNoiseRuntime.setAudioEnabled(true)
        assertTrue(DriveNoiseRuntime.soundOn && DriveNoiseRuntime.manager.isRunning)

        DriveNoiseRuntime.invalidateInstalledPackageFiles(listOf(File(app.filesDir, "other.evs")))
        ShadowLooper.idleMainLooper()
        assertTrue(DriveNoiseRuntime.soundOn)

        DriveNoiseRuntime.invalidateInstalledPackageFiles(listOf(File(preset.dir)))
        ShadowLooper.idleMainLooper()
        assertFalse(DriveNoiseRuntime.soundOn)
        assertFalse(DriveNoiseRuntime.audioAuthorization.value)
        assertTrue("still fading", DriveNoiseRuntime.manager.isRunning)
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertFalse(DriveNoiseRuntime.manager.isRunning)

        DriveNoiseRuntime.setAudioEnabled(true)
        DriveNoiseRuntime.invalidateInstalledPackageFiles(listOf(File(preset.dir)))
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
        DriveNoiseRuntime.setAudioEnabled(true)
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertTrue(DriveNoiseRuntime.soundOn && DriveNoiseRuntime.manager.isRunning)
    }
}
