package app.branorel.central.platform

import android.content.Intent
import androidx.work.Configuration
import androidx.work.WorkManager
import app.branorel.central.AppLanguage
import app.branorel.central.AppLanguagePreferences
import app.branorel.central.DriveNoiseService
import app.branorel.central.monitoring.UsageMonitor
import app.branorel.central.platform.PlatformTestSupport.context
import app.branorel.central.platform.PlatformTestSupport.count
import app.branorel.central.platform.PlatformTestSupport.openOnPhone
import app.branorel.central.platform.PlatformTestSupport.waitUntil
import app.branorel.central.platform.catalog.GarageCatalogRuntime
import app.branorel.central.telemetry.VehicleProfileRuntime
import app.branorel.central.platform.install.InstalledPackageRecord
import app.branorel.central.platform.install.InstalledPackageRegistry
import app.branorel.central.platform.ws.RealtimeStatusCode
import java.io.File
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The platform jobs, run through PlatformRuntime against the stand-in platform server. */
@RunWith(RobolectricTestRunner::class)
class PlatformRuntimeTest {
    private val server = PlatformRuntime.stop().let { PlatformTestSupport.freshPlatform() }

    /** Starts the runtime and pairs this device through its QR code; returns the device id. */
    private fun startPaired(): String {
        PlatformRuntime.start(context)
        waitUntil(what = "registration") { PlatformRuntime.state.value.deviceStatus == "unclaimed" }
        PlatformRuntime.beginPairing()
        waitUntil(what = "pairing QR") { PlatformRuntime.state.value.pairingQrPayload != null }
        openOnPhone(PlatformRuntime.state.value.pairingQrPayload!!)
        waitUntil(what = "library") { PlatformRuntime.state.value.libraryItems.isNotEmpty() }
        return PlatformRuntime.state.value.deviceId!!
    }

    /** DriveNoiseService's START, as the app and the boot receiver send it. */
    private fun startService() {
        runCatching { WorkManager.initialize(context, Configuration.Builder().build()) }
        Robolectric.buildService(DriveNoiseService::class.java, Intent(DriveNoiseService.ACTION_START)).create().startCommand(0, 1)
    }

    @After
    fun tearDown() {
        app.branorel.central.DriveNoiseRuntime.stop()
        app.branorel.central.DriveNoiseRuntime.releaseVehicle()
        VehicleProfileRuntime.stop()
        GarageCatalogRuntime.stop()
        UsageMonitor.stop()
        PlatformRuntime.stop()
    }

    @Test
    fun startRegistersANewDeviceAndRotatesAnExpiredTokenOnce() {
        startService()
        waitUntil(what = "registration") { PlatformRuntime.state.value.deviceStatus == "unclaimed" }
        val deviceId = PlatformRuntime.state.value.deviceId
        assertEquals(listOf(deviceId), server.deviceIds())
        assertTrue(server.requests().containsAll(listOf("POST device-auth/challenge", "POST device-auth/register")))

        // The next start finds its tokens; the expired access token is rotated once.
        PlatformRuntime.stop()
        server.expireAccessTokens()
        PlatformRuntime.start(context)
        waitUntil(what = "sign-in") { "POST device-auth/hardware-identity" in server.requests() }
        waitUntil(what = "ready") { PlatformRuntime.state.value.status == PlatformStatusCode.READY }
        assertEquals(2, count(server.requests(), "GET device-auth/me"))
        assertEquals(1, count(server.requests(), "POST device-auth/refresh"))
        assertEquals(listOf(deviceId), server.deviceIds())
        assertEquals(deviceId, PlatformRuntime.state.value.deviceId)
    }

    @Test
    fun garageCatalogAndVehicleProfilesLoadAndTheCatalogSaysWhenOffline() {
        startService()
        waitUntil(what = "catalog") { GarageCatalogRuntime.state.value.products.isNotEmpty() }
        waitUntil(what = "vehicle profiles") { VehicleProfileRuntime.state.value.vehicles.size == 3 }
        assertEquals(listOf("Classic V8", "Turbo inline six"), GarageCatalogRuntime.state.value.products.map { it.name })

        server.unavailable = true
        GarageCatalogRuntime.refresh()
        waitUntil(what = "offline catalog") { GarageCatalogRuntime.state.value.offline }
        assertEquals(2, GarageCatalogRuntime.state.value.products.size)
    }

    @Test
    fun libraryChangedOverDeviceRealtimeReloadsTheLibrary() {
        val deviceId = startPaired()
        waitUntil(what = "device realtime") { PlatformRuntime.state.value.deviceRealtimeStatus == RealtimeStatusCode.CONNECTED }
        Thread.sleep(1_000) // the refresh that connecting schedules
        val loads = count(server.requests(), "GET device/library")
        server.pushLibraryChanged(deviceId, "product.version_published", null)
        waitUntil(what = "library reload") { count(server.requests(), "GET device/library") > loads }
    }

    @Test
    fun leaseMaintenanceIsRefusedAndTheInstalledPackageBecomesUnavailable() {
        val deviceId = startPaired()
        val item = PlatformRuntime.state.value.libraryItems.single()
        val registry = InstalledPackageRegistry(context.filesDir)
        registry.recordInstalled(
            InstalledPackageRecord(
                packageId = item.publishedPackage.packageId,
                productId = item.productId,
                productVersionId = item.publishedPackage.productVersionId,
                activationId = item.activationId,
                packageHash = item.publishedPackage.packageHash,
                contentVersion = item.publishedPackage.contentVersion,
                fileName = "${item.publishedPackage.packageId}-${item.publishedPackage.packageHash}.evsenc02",
                licenseEpoch = item.licenseEpoch,
                leaseSequence = 1,
                leaseExpiresAt = Instant.now().plusSeconds(3600).toString(),
                installedAt = Instant.now().toString(),
                deviceId = deviceId,
            ),
        )
        val revision = PlatformRuntime.state.value.installedPackageRevision
        PlatformRuntime.refreshLibrary()
        waitUntil(what = "refused lease") { PlatformRuntime.state.value.installedPackageRevision > revision }
        assertTrue("POST device/licenses/lease" in server.requests())
        assertTrue(registry.records().isEmpty())
    }

    @Test
    fun signOutLogsOutWipesTheAccountAndRegistersAnewDevice() {
        val oldDeviceId = startPaired()
        val leftover = File(context.filesDir, "account-note.txt").apply { writeText("x") }
        var cleared = false
        PlatformRuntime.signOut(context) { cleared = true }
        waitUntil(what = "new registration") { server.deviceIds().size == 2 && PlatformRuntime.state.value.deviceStatus == "unclaimed" }
        assertTrue(cleared)
        assertFalse(leftover.exists())
        assertEquals("revoked", server.deviceStatus(oldDeviceId))
        assertNotEquals(oldDeviceId, PlatformRuntime.state.value.deviceId)
        assertFalse(PlatformRuntime.state.value.localProvisioned)
    }

    @Test
    fun usageEventsReachThePlatformThroughUsageMonitor() {
        startService()
        waitUntil(what = "registration") { PlatformRuntime.state.value.deviceStatus == "unclaimed" }
        PlatformRuntime.beginPairing()
        waitUntil(what = "pairing QR") { PlatformRuntime.state.value.pairingQrPayload != null }
        openOnPhone(PlatformRuntime.state.value.pairingQrPayload!!)
        UsageMonitor.event("menu.opened", mapOf("menu" to "cars"))
        AppLanguagePreferences.save(context, AppLanguage.EN)
        // Events queued earlier in this process are sent too. central.connected comes from the
        // service once the device is paired.
        val ours = listOf("central.connected", "menu.opened:cars", "setting.changed:language=en").sorted()
        fun received() = server.monitoringBatches().flatMap { it["batch"]["events"] }.map { event ->
            val attributes = event["attributes"]
            when (event["name"].asText()) {
                "menu.opened" -> "menu.opened:${attributes["menu"].asText()}"
                "setting.changed" -> "setting.changed:${attributes["key"].asText()}=${attributes["value"].asText()}"
                else -> event["name"].asText()
            }
        }.filter { it in ours }
        waitUntil(what = "monitoring upload") { received().size == 3 }
        assertEquals(ours, received().sorted())
        assertEquals(PlatformRuntime.state.value.deviceId, server.monitoringBatches().first()["deviceId"].asText())
    }
}
