/*
 * Development source of web skins, on only when BuildConfig.EVS_WEB_SKIN_DEV_OVERRIDE is set. Skin
 * folders copied under the app's external files directory, laid out as in the assets
 * (branorel-skins/skins/<id>/skin.json and the files it names), are listed ahead of the asset
 * packages and downloads and served in their place. Each install rescans the folders; when their
 * files changed since the last scan, reloads counts up, so open skin WebViews and the displays
 * screen load again. When off, install does nothing, the listing is empty and open returns null.
 */
package app.branorel.central.webskin

import android.content.Context
import app.branorel.central.BuildConfig
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object WebSkinDevOverride {
    val enabled: Boolean = BuildConfig.EVS_WEB_SKIN_DEV_OVERRIDE

    private val mutableReloads = MutableStateFlow(0)
    val reloads: StateFlow<Int> = mutableReloads.asStateFlow()

    @Volatile
    private var root: File? = null

    @Volatile
    private var listed: List<BundledWebSkin> = emptyList()

    /** Sizes and times of every file seen by the last scan; null before the first one. */
    private var signature: String? = null

    @Synchronized
    fun install(context: Context) {
        if (!enabled) return
        val base = context.applicationContext.getExternalFilesDir(null) ?: return
        root = base
        val folders = File(base, "${WebSkinContract.ASSET_ROOT}/skins").listFiles().orEmpty()
            .filter { it.isDirectory }
            .sortedBy { it.name }
        // A folder whose skin.json is missing or fails the manifest rules is not listed.
        listed = folders.mapNotNull { folder ->
            val text = runCatching { File(folder, "skin.json").readText() }.getOrNull() ?: return@mapNotNull null
            (WebSkinManifestParser.parse(text, folder.name) as? WebSkinManifestResult.Valid)
                ?.let { BundledWebSkin(it.manifest.id, it.manifest.name) }
        }
        val next = folders.flatMap { folder -> folder.walkTopDown().filter(File::isFile).toList() }
            .joinToString("\n") { "${it.path}:${it.length()}:${it.lastModified()}" }
        if (signature != null && next != signature) mutableReloads.update { it + 1 }
        signature = next
    }

    fun listSkins(): List<BundledWebSkin> = listed

    fun listedIds(): Set<String> = listed.mapTo(HashSet()) { it.id }

    /** A file of a listed skin, by its asset path; null for anything else. */
    fun open(assetPath: String): InputStream? {
        val base = root ?: return null
        val skinId = assetPath.removePrefix("${WebSkinContract.ASSET_ROOT}/skins/").substringBefore('/')
        if (listed.none { it.id == skinId }) return null
        return File(base, assetPath).takeIf { it.isFile }?.inputStream()
    }
}
