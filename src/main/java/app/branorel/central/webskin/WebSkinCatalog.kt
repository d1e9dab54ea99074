/*
 * Resolves skin ids to dashboard ids and asset paths, and loads a skin's manifest text or
 * screenshot bitmap. Both loaders switch to Dispatchers.IO, reject ids that
 * WebSkinAvailability.knows refuses, and call WebSkinDevOverride.install before any path is
 * opened. A failed open or decode becomes null or an Invalid result, so these calls do not throw
 * for a missing or broken skin.
 */
package app.branorel.central.webskin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.branorel.central.BuildConfig
import java.io.BufferedReader
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WebSkinCatalog {
    // Ids antigos de skins renomeadas apontam para o id atual.
    val RENAMED_SKIN_IDS = mapOf(
        "ferrari" to "italia",
    )

    /**
     * Only one step is looked up: "ferrari" becomes "italia", and any other id comes back
     * unchanged.
     */
    fun currentSkinId(skinId: String): String = RENAMED_SKIN_IDS[skinId] ?: skinId

    /**
     * zip pairs ids and names by position and drops the extra entries of the longer array.
     */
    val bundledSkins: List<BundledWebSkin> = BuildConfig.EVS_WEB_SKIN_IDS.zip(BuildConfig.EVS_WEB_SKIN_NAMES) { id, name ->
        BundledWebSkin(id = id, name = name)
    }
    val bundledSkinIds: List<String> = bundledSkins.map { it.id }
    const val DASHBOARD_PREFIX = "web-"

    fun dashboardId(skinId: String): String = "$DASHBOARD_PREFIX$skinId"

    fun skinIdFor(dashboardId: String?): String? {
        val value = dashboardId ?: return null
        val skinId = value.removePrefix(DASHBOARD_PREFIX)
        // The startsWith check is needed because removePrefix returns the string unchanged when
        // the prefix is absent. For example, "web-italia" gives "italia" only if that skin is
        // known, while "italia" alone gives null.
        return skinId.takeIf { value.startsWith(DASHBOARD_PREFIX) && WebSkinAvailability.knows(it) }
    }

    fun manifestAssetPath(skinId: String): String = "${WebSkinContract.ASSET_ROOT}/skins/$skinId/skin.json"

    fun screenshotAssetPath(skinId: String): String = "${WebSkinContract.ASSET_ROOT}/skins/$skinId/screenshot.png"

    suspend fun loadScreenshot(context: Context, skinId: String): Bitmap? = withContext(Dispatchers.IO) {
        if (!WebSkinAvailability.knows(skinId)) return@withContext null
        WebSkinDevOverride.install(context)
        val assetPath = screenshotAssetPath(skinId)
        runCatching {
            // RGB_565 uses two bytes per pixel and drops alpha. An undecodable stream yields null,
            // and runCatching turns an exception from open into null.
            open(context, assetPath).use { input ->
                BitmapFactory.decodeStream(
                    input,
                    null,
                    BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 },
                )
            }
        }.getOrNull()
    }

    internal suspend fun load(context: Context, skinId: String): WebSkinManifestResult = withContext(Dispatchers.IO) {
        if (!WebSkinAvailability.knows(skinId)) return@withContext WebSkinManifestResult.Invalid("skin desconhecida")
        WebSkinDevOverride.install(context)
        val assetPath = manifestAssetPath(skinId)
        // A failing open or read is reported as "skin.json ausente", not as a parse error.
        val text = runCatching { open(context, assetPath).bufferedReader().use(BufferedReader::readText) }.getOrNull()
            ?: return@withContext WebSkinManifestResult.Invalid("skin.json ausente")
        WebSkinManifestParser.parse(text, skinId)
    }

    // Override de desenvolvimento, depois skins em memória, por fim os assets do app.
    internal fun open(context: Context, assetPath: String): InputStream =
        WebSkinDevOverride.open(assetPath)
            ?: WebSkinMemory.open(assetPath)
            ?: context.assets.open(assetPath)
}
