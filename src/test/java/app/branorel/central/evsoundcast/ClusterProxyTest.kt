package app.branorel.central.evsoundcast

import android.content.Context
import android.hardware.bydauto.StandInCar
import android.os.Build
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.branorel.central.evsoundcast.adas.AdasProxyContract
import app.branorel.central.evsoundcast.adas.AdasVisibilityCoordinator
import app.branorel.central.evsoundcast.adas.AdasVisibilityMode
import app.branorel.central.evsoundcast.adas.AdasVisibilityCapability
import app.branorel.central.evsoundcast.capability.ClusterCapabilityDetector
import app.branorel.central.evsoundcast.core.ClusterSupportStatus
import app.branorel.central.evsoundcast.display.ClusterDisplayDetector
import app.branorel.central.evsoundcast.projection.ClusterPreferences
import app.branorel.central.evsoundcast.transport.AutoContainerStep
import app.branorel.central.evsoundcast.transport.BydAutoContainerBridge
import app.branorel.central.evsoundcast.transport.ClusterProxyBootstrap
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import standin.cluster.ClusterDisplay
import standin.cluster.StandInAdbd

@RunWith(AndroidJUnit4::class)
class ClusterProxyTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var adbd: StandInAdbd

    @Before
    fun startAdbd() {
        adbd = StandInAdbd(0).start()
        System.setProperty("branorel.adbPort", adbd.port().toString())
        StandInCar.reset()
    }

    @After
    fun stopAdbd() {
        adbd.close()
        System.clearProperty("branorel.adbPort")
        StandInCar.reset()
    }

    private fun check() = runBlocking {
        ClusterCapabilityDetector(context, ClusterProxyBootstrap(context), ClusterDisplayDetector(context)).check()
    }

    @Test
    fun supportCheckNamesEachMissingPiece() {
        val clusterId = ClusterDisplay.add()
        val supported = check()
        assertEquals(ClusterSupportStatus.SUPPORTED, supported.status)
        assertTrue(supported.proxyConnected && supported.autoContainerAvailable)
        assertTrue(supported.displays.any { it.displayId == clusterId && it.width == 1920 && it.height == 720 })

        adbd.setAutoContainerService(null)
        val noService = check()
        assertEquals(ClusterSupportStatus.AUTOCONTAINER_UNAVAILABLE, noService.status)
        assertEquals("O serviço AutoContainer não foi encontrado (AutoContainer/auto_container).", noService.message)
        assertFalse(noService.autoContainerAvailable)

        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("branorel.adbPort", closedPort.toString())
        val noAdb = check()
        assertEquals(ClusterSupportStatus.PROXY_UNAVAILABLE, noAdb.status)
        assertTrue(noAdb.message, noAdb.message.startsWith("ADB local indisponível: "))

        StandInCar.setPresent(false)
        val noCar = check()
        assertEquals(ClusterSupportStatus.AUTOCONTAINER_UNAVAILABLE, noCar.status)
        assertEquals("A API BYD do veículo não foi encontrada.", noCar.message)
    }

    @Test
    fun firstConnectionWaitsUntilUsbDebuggingIsAllowed() = runBlocking {
        adbd.setUsbDebuggingAllowed(false)
        val proxy = ClusterProxyBootstrap(context)
        val waiting = ClusterCapabilityDetector(context, proxy, ClusterDisplayDetector(context)).check()
        assertEquals(ClusterSupportStatus.PROXY_UNAVAILABLE, waiting.status)
        assertTrue(waiting.message.startsWith("Permita a depuração USB"))
        assertTrue(proxy.usbAuthorizationPending)

        adbd.setUsbDebuggingAllowed(true)
        assertTrue(proxy.start())
        assertEquals("2000", proxy.uid)
        assertFalse(proxy.usbAuthorizationPending)
    }

    @Test
    fun materializeSendsItsStepsToAutoContainerInOrder() = runBlocking {
        val bridge = BydAutoContainerBridge(ClusterProxyBootstrap(context))
        val response = bridge.materializeProjection()
        assertTrue(response.error, response.success)
        assertEquals("45>16>35", response.payload)
        assertEquals(listOf(45, 16, 35), adbd.layouts())
        assertEquals(35, adbd.lastLayout())
        assertEquals("materialize:45>16>35", bridge.lastCommand)
        assertTrue(adbd.commands().contains("service call AutoContainer 2 i32 1000 i32 45 s16 null"))
    }

    @Test
    fun sequenceRules() = runBlocking {
        val proxy = ClusterProxyBootstrap(context)
        // Steps outside the allowlist (and info=1) fail before any connection.
        for (steps in listOf(listOf(AutoContainerStep(1)), listOf(AutoContainerStep(16), AutoContainerStep(99)))) {
            val refused = proxy.sendAutoContainerSequence(steps, continueAfterFailure = true)
            assertFalse(refused.success)
            assertFalse(proxy.connected)
        }
        assertTrue(adbd.commands().isEmpty())

        // The service is found under its other name; none found is its own error.
        adbd.setAutoContainerService("auto_container")
        assertTrue(proxy.sendAutoContainerSequence(listOf(AutoContainerStep(0)), false).success)
        assertEquals("auto_container", proxy.autoContainerServiceName)
        adbd.setAutoContainerService(null)
        assertEquals("serviço AutoContainer não encontrado", proxy.sendAutoContainerSequence(listOf(AutoContainerStep(0)), false).error)

        // A Binder reply counts only when its exception word is zero.
        assertTrue(proxy.isAcceptedBinderReply("Result: Parcel(00000000    '....')"))
        assertTrue(proxy.isAcceptedBinderReply("Result: Parcel(\n  0x00000000: 00000000 00000001 '........')"))
        assertFalse(proxy.isAcceptedBinderReply("Result: Parcel(fffffffd 00000000    '........')"))
        assertFalse(proxy.isAcceptedBinderReply("service: Service AutoContainer does not exist"))
    }

    @Test
    fun adasHideAndRestoreGoThroughTheJournal() = runBlocking {
        val preferences = ClusterPreferences(context)
        val coordinator = AdasVisibilityCoordinator(context, ClusterProxyBootstrap(context))
        val capability = AdasVisibilityCapability(AdasVisibilityMode.BRANOREL_NATIVE_ADAS_PANE_HIDDEN, true, "ok", "p1")

        assertTrue(coordinator.hide(capability, parkedAcknowledged = false).isFailure)
        assertTrue(coordinator.hide(capability, parkedAcknowledged = true).isSuccess)
        assertEquals(AdasProxyContract.HIDE_SEQUENCE, adbd.frames())
        assertTrue(preferences.adasMaskActive)
        assertEquals("p1", preferences.adasProfileId)
        assertEquals(Build.FINGERPRINT, preferences.adasRecoveryFingerprint)
        // A second hide waits for the first to be restored.
        assertTrue(coordinator.hide(capability, parkedAcknowledged = true).isFailure)

        assertTrue(coordinator.restoreIfPending().isSuccess)
        assertEquals(AdasProxyContract.HIDE_SEQUENCE + AdasProxyContract.RESTORE_FRAME, adbd.frames())
        assertFalse(preferences.adasMaskActive)
        // Nothing pending: nothing is sent.
        assertTrue(coordinator.restoreIfPending().isSuccess)
        assertEquals(2, adbd.frames().size)
    }
}
