package app.branorel.central.evsoundcast

import android.app.Application
import android.hardware.bydauto.StandInCar
import android.hardware.display.DisplayManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.branorel.central.BuiltInDashboards
import app.branorel.central.DriveNoiseRuntime
import app.branorel.central.DriveNoiseService
import app.branorel.central.cluster.ClusterDisplaysScreen
import app.branorel.central.cluster.ClusterSkinStage
import app.branorel.central.evsoundcast.core.BranorelCastState
import app.branorel.central.evsoundcast.projection.BranorelCastManager
import app.branorel.central.evsoundcast.projection.ClusterDashboard
import app.branorel.central.evsoundcast.projection.ClusterPreferences
import app.branorel.central.evsoundcast.renderer.ClusterDashboardOverlay
import com.branorel.ui.descriptions
import kotlin.math.roundToInt
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.cluster.ClusterDisplay

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class ClusterScreenTest {
    // Coroutines the screen resumes from disk threads wait for the test's own turn.
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() {
        DriveNoiseRuntime.stop()
        StandInCar.reset()
    }

    private fun dial(id: String) = ClusterDashboard.forBuiltIn(BuiltInDashboards.first { it.id == id })

    @Test
    fun everyBuiltInDashboardShowsTheLiveReadingsOnTheClusterAndInThePreview() {
        StandInCar.set("speed", 63)
        StandInCar.set("gear", 2)
        DriveNoiseRuntime.start(app, manageAudioForegroundShare = false)
        // The runtime publishes each reading on the main thread.
        val deadline = System.currentTimeMillis() + 10_000
        while (DriveNoiseRuntime.telemetry.speedKmh.roundToInt() != 63 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            rule.waitForIdle()
        }
        val host = ClusterHost(app)
        val cluster = ClusterDisplay.add()
        val display = app.getSystemService(DisplayManager::class.java)!!.getDisplay(cluster)
        val stage = mutableStateOf(BuiltInDashboards.first())
        rule.setContent { ClusterSkinStage(ClusterDashboard.forBuiltIn(stage.value), inCluster = false) }
        for (spec in BuiltInDashboards) {
            rule.runOnIdle { stage.value = spec }
            rule.waitForIdle()
            assertTrue("${spec.id} preview: ${rule.descriptions()}", rule.descriptions().contains("63"))
            val overlay = ClusterDashboardOverlay(app, display, spec.id)
            assertTrue(overlay.show())
            rule.waitForIdle()
            val shown = ClusterHost.shown(host.windows(cluster).single())
            assertTrue("${spec.id} on the cluster: $shown", shown.contains("63"))
            overlay.remove()
        }
        host.close()
    }

    @Test
    fun choosingAnotherDialWhileProjectingShowsItOnTheClusterAndPersists() {
        val host = ClusterHost(app)
        val cluster = ClusterDisplay.add()
        val preferences = ClusterPreferences(app)
        preferences.dashboard = dial("dial-2")
        val manager = BranorelCastManager(app)
        rule.setContent { ClusterDisplaysScreen(manager, preferences) }
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("ATIVAR NO PAINEL DO VEÍCULO")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("ATIVAR NO PAINEL DO VEÍCULO")).performClick()
        rule.waitUntil(20_000) { host.pass(50); manager.state.value is BranorelCastState.PresentationUnconfirmed }
        assertTrue(preferences.enabled)

        rule.onNode(hasText("Sport 2") and hasClickAction()).performClick()
        rule.onNode(hasText("Sport 3") and hasClickAction()).performClick()
        host.pass(500)
        val shows = host.intents.filter { it.action == DriveNoiseService.ACTION_SHOW_CLUSTER_DASHBOARD }
        assertEquals(listOf("dial-2", "dial-3"), shows.map { it.getStringExtra(DriveNoiseService.EXTRA_CLUSTER_DASHBOARD_ID) })
        assertEquals(1, host.windows(cluster).size)
        assertEquals("dial-3", ClusterPreferences(app).dashboard?.id)
        assertEquals("dial-3", manager.dashboard?.id)
        host.close()
    }
}
