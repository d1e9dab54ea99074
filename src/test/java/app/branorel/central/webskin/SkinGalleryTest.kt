package app.branorel.central.webskin

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.branorel.central.cluster.ClusterSkinGallery
import app.branorel.central.platform.PlatformRuntime
import app.branorel.central.platform.PlatformTestSupport
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The skin gallery against the platform stand-in: catalog, categories, screenshots, downloads. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class SkinGalleryTest {
    // Coroutines the gallery resumes from network or disk threads wait for the test's own turn.
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    private val server = PlatformRuntime.stop().let { PlatformTestSupport.freshPlatform() }

    @After
    fun tearDown() {
        PlatformRuntime.stop()
    }

    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun galleryListsTheCatalogByCategoryAndADownloadEndsAtTheRefusedLease() {
        val context = rule.activity
        // The skin catalog is for a paired device: pair through the QR code, as a phone would.
        PlatformRuntime.start(context)
        PlatformTestSupport.waitUntil(what = "registration") { PlatformRuntime.state.value.deviceStatus == "unclaimed" }
        PlatformRuntime.beginPairing()
        PlatformTestSupport.waitUntil(what = "pairing QR") { PlatformRuntime.state.value.pairingQrPayload != null }
        assertEquals(200, PlatformTestSupport.openOnPhone(PlatformRuntime.state.value.pairingQrPayload!!))
        PlatformTestSupport.waitUntil(what = "paired") { PlatformRuntime.state.value.deviceStatus == "active" }
        server.licenceDelayMillis = 1_000
        var shown by mutableStateOf(true)
        rule.setContent { if (shown) ClusterSkinGallery(null, inCluster = false, enabled = true, onSelect = {}) }

        // The app's own skin and the catalog's, each with its screenshot; the catalog's waits
        // for a download, with its size.
        waitFor("Night Drive")
        waitFor("BAIXAR")
        rule.onNodeWithText("39 KB").assertExists()
        rule.waitUntil(15_000) {
            listOf("Básico", "Night Drive").all { rule.onAllNodesWithContentDescription(it).fetchSemanticsNodes().isNotEmpty() }
        }
        rule.onNodeWithText("2").assertExists()
        // Its category filters the grid.
        rule.onNodeWithText("Minimal").performClick()
        rule.onNodeWithText("1").assertExists()
        rule.onAllNodesWithText("Básico").assertCountEquals(0)
        rule.onNodeWithText("All").performClick()

        // A download shows its progress, then stops at the licence server's refusal of the
        // skin lease, and the card says so. Nothing is installed.
        rule.onNodeWithText("BAIXAR").performClick()
        waitFor("BAIXANDO")
        waitFor("FALHOU")
        assertEquals(1, PlatformTestSupport.count(server.requests(), "POST device/skins/lease"))
        assertEquals(0, PlatformTestSupport.count(server.requests(), "POST device/skins/download"))
        assertTrue(SkinLibrary.installed.value.isEmpty())
        assertFalse(WebSkinAvailability.knows("night-drive"))

        // Leaving the gallery mid-download cancels it; back again, the card is downloadable.
        rule.onNodeWithText("FALHOU").performClick()
        waitFor("BAIXANDO")
        shown = false
        rule.waitForIdle()
        shown = true
        waitFor("BAIXAR")
        rule.onAllNodesWithText("BAIXANDO").assertCountEquals(0)

        // An installed older package of the skin (as a download leaves it past the lease) is
        // offered as an update.
        File(context.filesDir, "skins").mkdirs()
        File(context.filesDir, "skins/installed.json").writeText(
            """{"skins":[{"skinId":"night-drive","name":"Night Drive","packageId":"9c0d1e2f-3a4b-4c5d-8e6f-708192a3b4d7",""" +
                """"productId":"p","productVersionId":"v","contentVersion":"0.9.0","packageHash":"old",""" +
                """"minimumCentralVersion":1,"wrappedDek":""}]}""",
        )
        val files = EvSkinPackage.unpack(evskin(mapOf("skin.json" to skinJson("night-drive"), "index.html" to "<html></html>")))
        WebSkinAvailability.remember(BundledWebSkin("night-drive", "Night Drive"), files)
        runBlocking { SkinLibrary.refresh(context) }
        waitFor("ATUALIZAR")
        rule.onAllNodesWithText("BAIXAR").assertCountEquals(0)
    }
}
