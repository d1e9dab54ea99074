package app.branorel.central.evsoundcast

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.branorel.central.BuiltInDashboards
import app.branorel.central.evsoundcast.display.ClusterDisplayDetector
import app.branorel.central.evsoundcast.display.FissionDisplayTarget
import app.branorel.central.evsoundcast.projection.ClusterDashboard
import app.branorel.central.evsoundcast.projection.ClusterPreferences
import app.branorel.central.evsoundcast.recovery.BootClusterAction
import app.branorel.central.evsoundcast.recovery.bootClusterAction
import app.branorel.central.webskin.WebSkinAvailability
import app.branorel.central.webskin.WebSkinCatalog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import standin.cluster.ClusterDisplay

@RunWith(AndroidJUnit4::class)
class ClusterRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val detector = ClusterDisplayDetector(context)

    @Test
    fun detectsTheClusterDisplayOnlyWhenOneOfTheRightShapeIsThere() = runBlocking {
        assertNull(detector.findExistingClusterDisplay())
        ShadowDisplayManager.addDisplay("w1280dp-h720dp-mdpi", "cluster")
        assertNull(detector.findExistingClusterDisplay())

        val baseline = detector.listDisplays().map { it.displayId }.toSet()
        val id = ClusterDisplay.add()
        assertEquals(id, detector.waitForClusterDisplay(baseline, 1000).displayId)
        assertEquals(id, detector.findExistingClusterDisplay()?.displayId)
    }

    @Test
    fun displayCandidateRule() {
        ShadowDisplayManager.addDisplay("w600dp-h300dp-mdpi", "cluster") // 180 000 px: too small
        ShadowDisplayManager.addDisplay("w900dp-h600dp-mdpi", "virtual") // not 2:1
        val hdmi = ShadowDisplayManager.addDisplay("w2560dp-h1080dp-mdpi", "HDMI") // wide, neither named nor presentation
        assertNull(detector.resolveClusterTarget())

        val displays = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        shadowOf(displays.getDisplay(hdmi)).setFlags(Display.FLAG_PRESENTATION)
        assertEquals(FissionDisplayTarget.Confidence.GEOMETRY_ONLY, detector.resolveClusterTarget()?.confidence)
        assertEquals(hdmi, detector.resolveClusterTarget()?.display?.displayId)

        // A smaller display named like the cluster outranks the larger presentation display; 800x400
        // meets both limits exactly.
        val named = ShadowDisplayManager.addDisplay("w800dp-h400dp-mdpi", "Virtual Fission")
        assertEquals(named, detector.resolveClusterTarget()?.display?.displayId)
        assertEquals(FissionDisplayTarget.Confidence.NAME_AND_GEOMETRY, detector.resolveClusterTarget()?.confidence)
    }

    @Test
    fun bootActionTable() {
        fun action(autoReopen: Boolean, dashboard: Boolean, pending: Boolean, stage: String?) =
            bootClusterAction(autoReopen, dashboard, pending, stage)
        assertEquals(BootClusterAction.RestoreOriginal, action(true, true, true, "overlay"))
        assertEquals(BootClusterAction.RestoreOriginal, action(true, true, true, null))
        assertEquals(BootClusterAction.ReopenSkin, action(true, true, true, "active"))
        assertEquals(BootClusterAction.RestoreOriginal, action(false, true, true, "active"))
        assertEquals(BootClusterAction.ReopenSkin, action(true, true, false, null))
        assertEquals(BootClusterAction.Nothing, action(true, false, false, null))
        assertEquals(BootClusterAction.Nothing, action(false, true, false, null))
    }

    @Test
    fun dashboardIdForms() {
        WebSkinAvailability.refresh(context)
        // A web skin: persisted name WEB_…, overlay id web-…, skin id.
        val web = ClusterDashboard.forWebSkin("basico", "Básico")
        assertEquals("WEB_BASICO", web.name)
        assertEquals("web-basico", web.id)
        assertEquals("basico", WebSkinCatalog.skinIdFor(web.id))
        val preferences = ClusterPreferences(context)
        preferences.dashboard = web
        assertEquals(web, preferences.dashboard)
        assertEquals("web-neon-blue", ClusterDashboard.fromPersisted("WEB_NEON_BLUE")?.id)
        // A renamed skin still resolves under its old name.
        assertEquals("web-italia", ClusterDashboard.fromPersisted("WEB_FERRARI")?.id)

        // A built-in dashboard: persisted DIAL_…, overlay id dial-…, no web skin.
        for (spec in BuiltInDashboards) {
            val dial = ClusterDashboard.forBuiltIn(spec)
            preferences.dashboard = dial
            assertEquals(spec.id, preferences.dashboard?.id)
            assertEquals(spec.label, preferences.dashboard?.label)
            assertNull(WebSkinCatalog.skinIdFor(dial.id))
        }
        assertEquals("DIAL_SPORT", ClusterDashboard.forBuiltIn(BuiltInDashboards.first()).name)

        for (bad in listOf(null, "DIAL_NOPE", "WEB_", "WEB_A", "SPORT")) assertNull(bad, ClusterDashboard.fromPersisted(bad))
        assertThrows(IllegalArgumentException::class.java) { ClusterDashboard.valueOf("WEB_BASICO") }
    }
}
