package app.branorel.central

import android.Manifest
import android.content.Intent
import android.hardware.bydauto.StandInCar
import app.branorel.central.platform.PlatformRuntime
import app.branorel.central.platform.PlatformTestSupport
import app.branorel.central.platform.PlatformTestSupport.openOnPhone
import app.branorel.central.platform.update.AppUpdateRuntime
import app.branorel.central.platform.update.AppUpdateStatus
import app.branorel.central.telemetry.TelemetryKind
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import standin.StartSession
import standin.cluster.ClusterDisplay
import standin.cluster.StandInAdbd

/** The app's start through MainActivity, as the start command runs it, one test per job. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = PlatformRuntime.stop().let { PlatformTestSupport.freshPlatform() }
    private val adbd = StandInAdbd(0).start()
    private val session = StartSession(File("target/main-activity-test"))

    init {
        // Each test starts the app's process anew: what it keeps once per process is reset.
        MainActivity::class.java.getDeclaredField("startupSplashClaimed")
            .apply { isAccessible = true }.let { (it.get(null) as AtomicBoolean).set(false) }
        for (field in listOf("hub", "inclineSensor")) {
            DriveNoiseRuntime::class.java.getDeclaredField(field).apply { isAccessible = true }.set(DriveNoiseRuntime, null)
        }
        System.setProperty("branorel.adbPort", adbd.port().toString())
        ClusterDisplay.add()
        StandInCar.reset()
    }

    @After
    fun tearDown() {
        session.close()
        adbd.close()
        StandInCar.reset()
        StandInCar.setPresent(true)
    }

    private fun pt(id: Int, vararg args: Any) = AppLanguagePreferences.wrap(app, AppLanguage.PT_BR).getString(id, *args)

    private fun sees(text: String) = text in session.texts()

    private fun waitFor(text: String, millis: Long = 15_000) {
        val deadline = System.currentTimeMillis() + millis
        while (!sees(text)) {
            check(System.currentTimeMillis() < deadline) { "\"$text\" never showed: ${session.texts()}" }
            session.settle(200)
        }
    }

    private fun launchInPortuguese() {
        AppLanguagePreferences.save(app, AppLanguage.PT_BR)
        session.launch()
    }

    /** Permissions granted, Portuguese saved, the car's profile picked: the garage. */
    private fun toGarage() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT,
        )
        ShadowSettings.setCanDrawOverlays(true)
        launchInPortuguese()
        waitFor("Seal")
        session.step("tap:Seal")
        session.step("tap:" + pt(R.string.onboarding_vehicle_confirm))
        waitFor(pt(R.string.garage_cars))
    }

    private fun pairThroughQr() {
        waitFor(pt(R.string.pairing_title))
        val qr = PlatformRuntime.state.value.pairingQrPayload ?: error("no pairing QR")
        assertEquals(200, openOnPhone(qr))
        val deadline = System.currentTimeMillis() + 15_000
        while (sees(pt(R.string.pairing_title))) {
            check(System.currentTimeMillis() < deadline) { "the pairing dialog stayed" }
            session.settle(200)
        }
    }

    @Test
    fun firstRunChoosesTheLanguageAndEveryTextFollows() {
        session.launch()
        assertTrue(sees("Português (Brasil)") && sees("English"))
        val picker = session.current
        session.step("tap:English")
        assertEquals(AppLanguage.EN, AppLanguagePreferences.selected(app))
        assertNotEquals(picker, session.current)
        waitFor("Permissions")
        assertFalse(sees(pt(R.string.onboarding_permissions_title)))
    }

    @Test
    fun theSplashShowsOnceThenEachGateLeavesWhenItsConditionHolds() {
        StandInCar.setPresent(false)
        launchInPortuguese()
        assertTrue(sees(pt(R.string.app_slogan)))
        waitFor(pt(R.string.onboarding_permissions_title), 5_000)
        for (allow in listOf(R.string.permission_bluetooth_action, R.string.permission_notifications_action, R.string.permission_location_action)) {
            session.step("tap:" + pt(allow))
            session.step("allow")
        }
        session.step("tap:" + pt(R.string.permission_overlay_action))
        session.step("allow")
        // Without the car's vehicle API the warning waits for its acknowledgement.
        waitFor(pt(R.string.onboarding_telemetry_warning_title))
        session.step("tick:" + pt(R.string.onboarding_telemetry_warning_acknowledge))
        session.step("tap:" + pt(R.string.onboarding_telemetry_warning_continue))
        assertTrue(TelemetryOnboardingStore.isApiWarningAcknowledged(app))
        // The warning's word is kept: GPS becomes the source, and a fix's speed reaches the instruments.
        assertEquals(TelemetryKind.GPS, DriveNoiseRuntime.sourceKind)
        session.step("gps:50")
        session.settle(3_000)
        assertTrue(DriveNoiseRuntime.telemetry.speedKmh > 20f)
        waitFor(pt(R.string.onboarding_vehicle_title))
        // A head unit without the car's API gets the profiles of no manufacturer in particular.
        session.step("tap:Electric hatch")
        session.step("tap:" + pt(R.string.onboarding_vehicle_confirm))
        waitFor(pt(R.string.garage_cars))
        assertFalse(sees(pt(R.string.app_slogan)))
    }

    @Test
    fun theGarageShowsTheCatalogMyCarDisplaysSettingsAndHome() {
        toGarage()
        pairThroughQr()
        assertTrue(sees("V8 Clássico") && sees(pt(R.string.garage_purchase_sound)) && sees(pt(R.string.spec_engine)))
        session.step("tap:" + pt(R.string.garage_next_vehicle))
        // The courtesy sound comes with the account: owned, to be downloaded.
        waitFor(pt(R.string.catalog_purchase_pending_install))
        assertTrue(sees("Seis em linha turbo") && sees(pt(R.string.garage_download_sound)))
        session.step("tap:" + pt(R.string.garage_my_car))
        assertTrue(sees(pt(R.string.my_car_battery_health)))
        session.step("tap:" + pt(R.string.garage_displays))
        assertFalse(sees(pt(R.string.my_car_battery_health)))
        session.step("tap:" + pt(R.string.garage_settings))
        assertTrue(sees(pt(R.string.settings_version_label)) && sees(BuildConfig.VERSION_NAME))
        session.step("tap:" + pt(R.string.back))
        assertTrue(sees(pt(R.string.garage_download_sound)))
        session.step("tap:" + pt(R.string.garage_home))
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun logoTapsOpenTheHiddenTools() {
        toGarage()
        pairThroughQr()
        repeat(LOGO_TAPS_TO_UNLOCK - 1) { session.step("tap:" + pt(R.string.app_name)) }
        assertFalse(sees(pt(R.string.settings_close_advanced)))
        session.step("tap:" + pt(R.string.app_name))
        assertTrue(sees(pt(R.string.settings_close_advanced)) && sees(pt(R.string.garage_audio)))
        session.step("tap:Instrumentos")
        session.step("tap:" + pt(R.string.settings_close_advanced))
        assertTrue(sees(pt(R.string.garage_purchase_sound)))
    }

    @Test
    fun pairingIsMandatoryWhileUnclaimedThenASoundIsBoughtByQrAndNoUnverifiedUpdateShows() {
        toGarage()
        waitFor(pt(R.string.pairing_title))
        session.step("back")
        assertTrue(sees(pt(R.string.pairing_title)))
        pairThroughQr()
        session.step("tap:" + pt(R.string.garage_purchase_sound))
        waitFor(pt(R.string.purchase_qr_description))
        assertEquals("6f1c2a9e-4b7d-4e31-9a5c-1d2e3f405162", PlatformRuntime.state.value.purchaseProductId)
        // The update check that the screen's resume started stops at the manifest's signature: no update dialog.
        PlatformTestSupport.waitUntil(what = "update check") { AppUpdateRuntime.state.value.status == AppUpdateStatus.FAILED }
        assertFalse(sees(pt(R.string.update_available_title)) || sees(pt(R.string.update_required_title)))
    }
}
