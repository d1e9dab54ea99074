package app.branorel.central.platform

import app.branorel.central.platform.PlatformTestSupport.context
import app.branorel.central.platform.PlatformTestSupport.openOnPhone
import app.branorel.central.platform.PlatformTestSupport.waitUntil
import app.branorel.central.platform.download.DownloadStatusCode
import app.branorel.central.platform.pairing.PairingStatusCode
import app.branorel.central.platform.pairing.PurchaseStatusCode
import app.branorel.central.platform.ws.PairingStateEvent
import app.branorel.central.platform.ws.RealtimeStatusCode
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pairing, purchase and package download by QR, through PlatformRuntime against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlatformFlowsTest {
    private val server = PlatformRuntime.stop().let { PlatformTestSupport.freshPlatform() }
    private val v8 = "6f1c2a9e-4b7d-4e31-9a5c-1d2e3f405162"
    private val courtesy = "2d4e6f80-9a1b-4c2d-8e3f-405162738495"
    private val state get() = PlatformRuntime.state.value

    @After
    fun tearDown() {
        PlatformRuntime.stop()
        Locale.setDefault(Locale.US)
    }

    private fun startUnpaired() {
        PlatformRuntime.start(context)
        waitUntil(what = "registration") { state.deviceStatus == "unclaimed" }
    }

    private fun pairThroughQr() {
        waitUntil(what = "pairing QR") { state.pairingQrPayload != null }
        assertEquals(200, openOnPhone(state.pairingQrPayload!!))
        waitUntil(what = "paired") { state.pairingStatus == PairingStatusCode.COMPLETED && state.deviceStatus == "active" }
    }

    @Test
    fun pairingByQrExpiresThenARetryPairsTheDevice() {
        startUnpaired()
        server.pairingTtlSeconds = 1
        PlatformRuntime.beginPairing()
        waitUntil(what = "pairing QR") { state.pairingQrPayload != null }
        val expired = state.pairingQrPayload
        waitUntil(what = "expiry") { state.pairingStatus == PairingStatusCode.EXPIRED }
        assertNull(state.pairingQrPayload)

        server.pairingTtlSeconds = 300
        PlatformRuntime.beginPairing()
        pairThroughQr()
        assertNotEquals(expired, state.pairingQrPayload)
        assertTrue(state.localProvisioned)
        waitUntil(what = "library") { state.libraryItems.map { it.productId } == listOf(courtesy) }
        waitUntil(what = "device realtime") { state.deviceRealtimeStatus == RealtimeStatusCode.CONNECTED }
    }

    @Test
    fun aPurchaseByQrStaysUnpaidAndExpires() {
        startUnpaired()
        PlatformRuntime.beginPairing()
        pairThroughQr()
        server.purchaseTtlSeconds = 4
        PlatformRuntime.beginPurchase(v8)
        waitUntil(what = "checkout QR") { state.purchaseQrPayload != null }
        assertEquals(PurchaseStatusCode.CREATED, state.purchaseStatus)
        openOnPhone(state.purchaseQrPayload!!)
        waitUntil(what = "checkout") { state.purchaseStatus == PurchaseStatusCode.CHECKOUT_CREATED }
        waitUntil(what = "expiry") { state.purchaseStatus == PurchaseStatusCode.EXPIRED }
        assertNull(state.purchaseQrPayload)
        assertEquals(listOf("US"), server.purchaseCountries())
    }

    @Test
    fun buyingOnAnUnpairedDevicePairsFirstAndTheCheckoutContinues() {
        startUnpaired()
        PlatformRuntime.beginPurchase(v8)
        waitUntil(what = "pairing for the purchase") { state.pairingQrPayload != null }
        assertTrue(server.latestPairingContinuesPurchase(state.deviceId))
        pairThroughQr()
        waitUntil(what = "continued checkout") { state.purchaseStatus == PurchaseStatusCode.USER_AUTHENTICATED }
        assertEquals(v8, state.purchaseProductId)
    }

    @Test
    fun aPackageDownloadEndsAtTheRefusedLeaseAndCanBeCancelledBeforeIt() {
        startUnpaired()
        PlatformRuntime.beginPairing()
        pairThroughQr()
        waitUntil(what = "library") { state.libraryItems.isNotEmpty() }
        PlatformRuntime.beginPackageDownload(courtesy)
        waitUntil(what = "refused lease") { state.downloadStatus == DownloadStatusCode.FAILED }
        assertEquals(PlatformErrorCode.FORBIDDEN, state.downloadError)
        assertEquals(courtesy, state.downloadProductId)

        server.licenceDelayMillis = 1_500
        PlatformRuntime.beginPackageDownload(courtesy)
        waitUntil(what = "authorized") { state.downloadStatus == DownloadStatusCode.AUTHORIZED }
        PlatformRuntime.cancelPackageDownload()
        assertEquals(DownloadStatusCode.NOT_STARTED, state.downloadStatus)
        Thread.sleep(2_000)
        assertEquals(DownloadStatusCode.NOT_STARTED, state.downloadStatus)
    }

    @Test
    fun theSalesCountryFollowsTheLocaleWhenAllowedElseBrazil() {
        startUnpaired()
        PlatformRuntime.beginPairing()
        pairThroughQr()
        Locale.setDefault(Locale.GERMANY)
        PlatformRuntime.beginPurchase(v8)
        waitUntil(what = "first checkout") { server.purchaseCountries().size == 1 }
        Locale.setDefault(Locale.US)
        PlatformRuntime.beginPurchase(v8)
        waitUntil(what = "second checkout") { server.purchaseCountries().size == 2 }
        assertEquals(listOf("BR", "US"), server.purchaseCountries())
    }

    @Test
    fun pairingEventsApplyOnlyForTheSessionAndInSequence() {
        startUnpaired()
        val platform = CentralPlatform.create(context)
        val session = "0f8fad5b-d9cb-469f-a165-70867728950e"
        val listener = RealtimePairingSubscription(session, platform)
        PlatformRuntime.realtimeSequence = -1L
        fun event(id: String, seq: Long, status: PairingStatusCode) =
            PairingStateEvent(1, id, status, "2099-01-01T00:00:00Z", null, null, seq, "2099-01-01T00:00:00Z")
        listener.onPairingState(event(session, 3, PairingStatusCode.CLAIMED))
        listener.onPairingState(event(session, 2, PairingStatusCode.AUTHORIZED))
        listener.onPairingState(event(session, 3, PairingStatusCode.AUTHORIZED))
        listener.onPairingState(event("7c9e6679-7425-40de-944b-e07fc1f90ae7", 9, PairingStatusCode.CANCELED))
        assertEquals(PairingStatusCode.CLAIMED, state.pairingStatus)
        listener.onPairingState(event(session, 4, PairingStatusCode.AUTHENTICATED))
        assertEquals(PairingStatusCode.AUTHENTICATED, state.pairingStatus)
        assertEquals(PlatformStatusCode.PAIRING_PENDING, state.status)
    }

    @Test
    fun dismissingPairingCancelsTheSessionAndClearsTheCode() {
        startUnpaired()
        PlatformRuntime.beginPairing()
        waitUntil(what = "pairing QR") { state.pairingQrPayload != null }
        PlatformRuntime.dismissPairing()
        assertNull(state.pairingQrPayload)
        assertNull(state.pairingStatus)
        assertEquals(PlatformStatusCode.READY, state.status)
        assertEquals(RealtimeStatusCode.DISCONNECTED, state.realtimeStatus)
    }
}
