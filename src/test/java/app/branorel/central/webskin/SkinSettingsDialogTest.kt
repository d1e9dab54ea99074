package app.branorel.central.webskin

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.branorel.central.cluster.WebSkinCustomizeButton
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The skin settings dialog (cluster screen's "Personalizar skin") on the bundled skin. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class SkinSettingsDialogTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private fun resolved(): WebSkinResolvedConfig {
        val manifest = (runBlocking { WebSkinCatalog.load(rule.activity, "basico") } as WebSkinManifestResult.Valid).manifest
        return WebSkinResolvedConfig.resolve(manifest, WebSkinSettingsStore.overrides.value["basico"])
    }

    private fun pick(current: String, option: String) {
        rule.onNodeWithText(current).performScrollTo().performClick()
        rule.onNodeWithText(option).performScrollTo().performClick()
        rule.waitForIdle()
    }

    @Test
    fun colorsAndSettingsAreStoredForTheSkinAndResetRestoresTheManifest() {
        WebSkinAvailability.refresh(rule.activity)
        rule.setContent { WebSkinCustomizeButton("web-basico", enabled = true) }
        rule.onNodeWithText("Personalizar skin").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Básico").fetchSemanticsNodes().isNotEmpty() }

        // The main colour's row starts with the skin's own colour; the next swatch is picked.
        rule.onAllNodes(hasClickAction())[3].performClick()
        pick("km/h", "mph")
        pick("Automática (perfil do motor)", "9000")
        pick("240", "320")
        pick("Monocromáticos", "Coloridos")
        pick("°C", "°F")
        pick("kW", "cv")
        pick("Suave", "Instantâneo")

        val chosen = resolved()
        assertEquals("#00e5a0", chosen.colors.primary)
        assertEquals(WebSkinSettings(9000, 320, "color", "mph", "f", "cv", "instant"), chosen.settings)
        // Stored under the skin's id, in the skins' own preference file.
        val stored = rule.activity.getSharedPreferences("branorel_web_skins", Context.MODE_PRIVATE).getString("basico", null)!!
        assertTrue(stored, stored.contains("\"primary\":\"#00e5a0\"") && stored.contains("\"speedUnit\":\"mph\""))
        rule.onNodeWithText("mph").assertExists()

        rule.onNodeWithText("Restaurar padrões da skin").performClick()
        rule.waitForIdle()
        val reset = resolved()
        assertEquals(reset.manifest.settings, reset.settings)
        assertEquals(reset.manifest.colors, reset.colors)
        rule.onNodeWithText("km/h").assertExists()
    }
}
