package app.branorel.central.evsoundcast

import android.app.Application
import android.content.Intent
import android.hardware.bydauto.StandInCar
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.branorel.central.BootReceiver
import app.branorel.central.BuiltInDashboards
import app.branorel.central.DriveNoiseService
import app.branorel.central.evsoundcast.core.BranorelCastState
import app.branorel.central.evsoundcast.core.ClusterSupportStatus
import app.branorel.central.evsoundcast.projection.BranorelCast
import app.branorel.central.evsoundcast.projection.BranorelCastManager
import app.branorel.central.evsoundcast.projection.ClusterDashboard
import app.branorel.central.evsoundcast.projection.ClusterPreferences
import app.branorel.central.evsoundcast.recovery.ClusterStartupRecovery
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import standin.cluster.ClusterDisplay

@RunWith(AndroidJUnit4::class)
class ClusterProjectionTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val preferences = ClusterPreferences(app)
    private lateinit var host: ClusterHost
    private var cluster = 0

    @Before
    fun setUp() {
        StandInCar.reset()
        host = ClusterHost(app)
        cluster = ClusterDisplay.add()
    }

    @After
    fun tearDown() {
        host.close()
        StandInCar.reset()
    }

    private fun dial(id: String) = ClusterDashboard.forBuiltIn(BuiltInDashboards.first { it.id == id })

    private fun activate(manager: BranorelCastManager, beforeCommand: (Intent) -> Unit = {}) {
        val result = host.run(beforeCommand) { manager.activate() }
        assertTrue(result.exceptionOrNull()?.message, result.isSuccess)
    }

    @Test
    fun projectsTheChosenDashboardOntoTheCluster() {
        preferences.dashboard = dial("dial-2")
        val manager = BranorelCastManager(app)
        var stageAtShow: String? = null
        activate(manager) { if (it.action == DriveNoiseService.ACTION_SHOW_CLUSTER_DASHBOARD) stageAtShow = preferences.recoveryStage }

        assertEquals(
            BranorelCastState.PresentationUnconfirmed(cluster, "RCC já ativo; overlay criado e sequência 45 → 16 → 35 concluída."),
            manager.state.value,
        )
        assertEquals(listOf(45, 16, 35), host.adbd.layouts())
        assertEquals("overlay", stageAtShow)
        assertEquals("active", preferences.recoveryStage)
        assertEquals(cluster, preferences.recoveryDisplayId)
        val show = host.intents.single { it.action == DriveNoiseService.ACTION_SHOW_CLUSTER_DASHBOARD }
        assertEquals(cluster, show.getIntExtra(DriveNoiseService.EXTRA_CLUSTER_DISPLAY_ID, -1))
        assertEquals("dial-2", show.getStringExtra(DriveNoiseService.EXTRA_CLUSTER_DASHBOARD_ID))
        val overlay = host.windows(cluster).single()
        assertTrue(ClusterHost.shown(overlay), ClusterHost.shown(overlay).contains("km/h"))
    }

    @Test
    fun restoreSendsTheRestoreSequenceHidesTheOverlayAndClearsTheJournal() {
        preferences.dashboard = dial("dial-sport")
        val manager = BranorelCastManager(app)
        activate(manager)
        host.adbd.clear()

        assertTrue(host.run { manager.restoreOriginalCluster() }.isSuccess)
        assertEquals(listOf(46, 18, 0), host.adbd.layouts())
        assertTrue(host.windows(cluster).isEmpty())
        assertFalse(preferences.recoveryPending)
        assertNull(preferences.recoveryStage)
        assertEquals(BranorelCastState.Idle, manager.state.value)
    }

    @Test
    fun journalStageTable() {
        // A journal left at any stage but "active" blocks a new activation until restored.
        preferences.markRecoveryPending("overlay", cluster)
        val blocked = BranorelCastManager(app)
        assertEquals("overlay", (blocked.state.value as BranorelCastState.RecoveryPending).stage)
        preferences.dashboard = dial("dial-2")
        assertTrue(host.run { blocked.activate() }.isFailure)
        assertTrue(host.adbd.commands().isEmpty())
        preferences.clearRecoveryPending()

        // The overlay is asked for under the "overlay" stage; when it cannot be made, the cluster
        // is restored and the journal cleared.
        val manager = BranorelCastManager(app)
        var stageAtShow: String? = null
        val failed = host.run({
            if (it.action == DriveNoiseService.ACTION_SHOW_CLUSTER_DASHBOARD) {
                stageAtShow = preferences.recoveryStage
                ShadowDisplayManager.removeDisplay(cluster)
            }
        }) { manager.activate() }
        assertTrue(failed.isFailure)
        assertEquals("overlay", stageAtShow)
        assertEquals(listOf(46, 18, 0), host.adbd.layouts())
        assertFalse(preferences.recoveryPending)
        assertEquals(
            BranorelCastState.Error(ClusterSupportStatus.UNKNOWN_ERROR, "O cluster foi preparado, mas o overlay da skin não pôde ser criado."),
            manager.state.value,
        )
    }

    @Test
    fun bootActionStartsTheServiceWithTheJournalsAction() {
        fun boot(): String? {
            BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
            return shadowOf(app).nextStartedService?.action
        }
        assertNull(boot())
        preferences.autoReopen = true
        preferences.dashboard = dial("dial-3")
        assertEquals(DriveNoiseService.ACTION_REOPEN_CLUSTER, boot())
        preferences.markRecoveryPending("materialize", cluster)
        assertEquals(DriveNoiseService.ACTION_RESTORE_CLUSTER, boot())
        BootReceiver().onReceive(app, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun recoveryRestoresAfterBootAndReopensAtAppStart() {
        // Killed mid-activation: after boot the service restores the original cluster.
        preferences.autoReopen = true
        preferences.dashboard = dial("dial-4")
        preferences.markRecoveryPending("materialize", cluster)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        host.run { while (preferences.recoveryPending) kotlinx.coroutines.delay(50) }
        assertEquals(listOf(46, 18, 0), host.adbd.layouts())
        assertTrue(preferences.autoReopen)
        host.adbd.clear()

        // Killed while projecting: at the next app start the active session is projected again.
        preferences.markRecoveryPending("active", cluster)
        ClusterStartupRecovery.launchIfNeeded(app)
        val cast = BranorelCast.get(app)
        host.run { while (cast.state.value !is BranorelCastState.PresentationUnconfirmed) kotlinx.coroutines.delay(50) }
        assertEquals(listOf(45, 16, 35), host.adbd.layouts())
        assertEquals("dial-4", host.intents.last { it.action == DriveNoiseService.ACTION_SHOW_CLUSTER_DASHBOARD }
            .getStringExtra(DriveNoiseService.EXTRA_CLUSTER_DASHBOARD_ID))
        assertTrue(host.intents.any { it.action == DriveNoiseService.ACTION_START })
    }
}
