package app.branorel.central.webskin

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.branorel.central.evsoundcast.projection.ClusterDashboard
import app.branorel.central.evsoundcast.projection.ClusterPreferences
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WebSkinRegistryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun load(id: String) = runBlocking { WebSkinCatalog.load(context, id) }

    @Test
    fun registryListsAssetAndInstalledSkinsRejectsBadOnesAndForgetsDownloadsOnSignOut() {
        WebSkinAvailability.refresh(context)
        // The app ships one plain skin as an asset package.
        assertEquals(listOf(BundledWebSkin("basico", "Básico")), WebSkinAvailability.skins.value)
        val basico = (load("basico") as WebSkinManifestResult.Valid).manifest
        assertEquals(WebSkinContract.ORIGIN + "skins/basico/index.html", basico.entryUrl)
        assertTrue(WebSkinCatalog.open(context, "branorel-skins/skins/basico/skin.js").use { it.readBytes() }.isNotEmpty())

        // An installed package joins the registry the way SkinLibrary hands it on after opening.
        val files = EvSkinPackage.unpack(evskin(mapOf("skin.json" to skinJson("neon"), "index.html" to "<html></html>")))
        WebSkinAvailability.remember(BundledWebSkin("neon", "Neon"), files)
        WebSkinAvailability.refresh(context)
        assertEquals(listOf("basico", "neon"), WebSkinAvailability.skins.value.map { it.id })
        assertEquals("Neon", (load("neon") as WebSkinManifestResult.Valid).manifest.name)
        assertEquals("web-neon", ClusterDashboard.fromPersisted("WEB_NEON")!!.id)

        // A skin.json that breaks the rules is refused with its reason; an unknown id never loads.
        WebSkinAvailability.remember(BundledWebSkin("bad", "Bad"), mapOf("skin.json" to skinJson("neon").toByteArray()))
        assertEquals(WebSkinManifestResult.Invalid("id difere da pasta"), load("bad"))
        WebSkinAvailability.remember(BundledWebSkin("empty", "Empty"), mapOf("index.html" to ByteArray(1)))
        assertEquals(WebSkinManifestResult.Invalid("skin.json ausente"), load("empty"))
        assertEquals(WebSkinManifestResult.Invalid("skin desconhecida"), load("ghost"))

        // Signing out forgets the downloaded skins, their files and settings, and the chosen
        // dashboard, but keeps the asset skin and the cluster's recovery journal.
        val preferences = ClusterPreferences(context)
        preferences.dashboard = ClusterDashboard.forWebSkin("neon", "Neon")
        preferences.markRecoveryPending("active", 2)
        runBlocking { WebSkinSettingsStore.ensureLoaded(context) }
        WebSkinSettingsStore.setColor("neon", "rpm", "#00ff00")
        File(context.filesDir, "skins/packages").mkdirs()
        SkinLibrary.forgetAccountContent(context)
        assertEquals(listOf("basico"), WebSkinAvailability.skins.value.map { it.id })
        assertNull(WebSkinMemory.open("branorel-skins/skins/neon/index.html"))
        assertFalse(File(context.filesDir, "skins").exists())
        assertEquals(emptyMap<String, Any>(), WebSkinSettingsStore.overrides.value)
        assertNull(preferences.dashboard)
        assertTrue(preferences.recoveryPending)
        assertEquals(2, preferences.recoveryDisplayId)
    }

    @Test
    fun settingsAreStoredPerSkinAndResetRestoresTheManifest() = runBlocking {
        WebSkinAvailability.refresh(context)
        val manifest = (load("basico") as WebSkinManifestResult.Valid).manifest
        WebSkinSettingsStore.prefs = null
        WebSkinSettingsStore.ensureLoaded(context)
        WebSkinSettingsStore.setColor("basico", "primary", " #ABCDEF ")
        WebSkinSettingsStore.setColor("basico", "glow", "#ffffff")
        WebSkinSettingsStore.setColor("basico", "rpm", "red")
        val chosen = mapOf(
            "rpmScale" to JsonPrimitive(10000), "speedMax" to JsonPrimitive(300), "iconStyle" to JsonPrimitive("color"),
            "speedUnit" to JsonPrimitive("mph"), "temperatureUnit" to JsonPrimitive("f"), "powerUnit" to JsonPrimitive("cv"),
            "motion" to JsonPrimitive("instant"),
        )
        assertEquals(chosen.keys, WebSkinSettingSpec.all.map { it.key }.toSet())
        chosen.forEach { (key, value) -> WebSkinSettingsStore.setSetting("basico", key, value) }
        WebSkinSettingsStore.setSetting("basico", "speedMax", JsonPrimitive(310))
        WebSkinSettingsStore.setSetting("basico", "speedMax", JsonPrimitive("300"))
        WebSkinSettingsStore.setColor("neon", "primary", "#111111")

        // What was stored survives a new process: the store reads it back from its preferences.
        WebSkinSettingsStore.prefs = null
        WebSkinSettingsStore.ensureLoaded(context)
        val resolved = WebSkinResolvedConfig.resolve(manifest, WebSkinSettingsStore.overrides.value["basico"])
        assertEquals(WebSkinSettings(10000, 300, "color", "mph", "f", "cv", "instant"), resolved.settings)
        assertEquals(manifest.colors.copy(primary = "#abcdef"), resolved.colors)
        assertTrue(resolved.toJson().contains(""""speedUnit":"mph""""))

        WebSkinSettingsStore.reset("basico")
        val reset = WebSkinResolvedConfig.resolve(manifest, WebSkinSettingsStore.overrides.value["basico"])
        assertEquals(manifest.settings, reset.settings)
        assertEquals(manifest.colors, reset.colors)
        assertEquals(JsonPrimitive("#111111"), WebSkinSettingsStore.overrides.value.getValue("neon")["colors"]!!.jsonObject["primary"])
        WebSkinSettingsStore.forget()
    }
}
