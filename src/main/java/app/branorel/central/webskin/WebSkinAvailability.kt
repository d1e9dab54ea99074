/*
 * Holds the observable list of skins found beyond the built-in catalog; refresh rebuilds it and
 * remember extends it. Also answers whether an id is known and which name to show for it. Entries
 * held in WebSkinMemory back the listed skins, and a dev override listing outranks asset packages
 * and downloads.
 */
package app.branorel.central.webskin

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Which bundled skins exist, and how to show them — the single read API of the registry. */
object WebSkinAvailability {
    private val mutableSkins = MutableStateFlow<List<BundledWebSkin>>(emptyList())
    val skins: StateFlow<List<BundledWebSkin>> = mutableSkins.asStateFlow()

    fun knows(id: String): Boolean = id in WebSkinCatalog.bundledSkinIds || mutableSkins.value.any { it.id == id }

    /**
     * The name a skin advertises for itself. The remote listing's name is used only when no
     * local name is known or the local name is just the raw id.
     */
    fun displayName(id: String): String {
        val local = WebSkinCatalog.bundledSkins.firstOrNull { it.id == id }?.name
            ?: mutableSkins.value.firstOrNull { it.id == id }?.name
        val remote = SkinLibrary.remote.value.firstOrNull { it.id == id }?.name
        // If the local name equals the id, such as "foo" for id "foo", and the remote listing
        // calls it "Foo Deluxe", the remote name is shown. With no name anywhere, the id itself is
        // returned.
        return if ((local == null || local == id) && !remote.isNullOrBlank()) remote else local ?: id
    }

    /** Scan every registry in order: dev → asset packages → memory (already installed this run). */
    fun refresh(context: Context) {
        WebSkinDevOverride.install(context)
        // Insertion order fixes both precedence and list order: dev entries come first, then asset
        // packages not already found, then skins from the previous list whose entries are still in
        // memory.
        val found = LinkedHashMap<String, String>()
        if (WebSkinDevOverride.enabled) WebSkinDevOverride.listSkins().forEach { found[it.id] = it.name }
        loadAssetPackages(context, found)
        mutableSkins.value.forEach { skin ->
            if (skin.id !in found && WebSkinMemory.containsSkin(skin.id)) found[skin.id] = skin.name
        }
        mutableSkins.value = found.map { BundledWebSkin(it.key, it.value) }
    }

    /** A downloaded package becomes bundled skin #N+1 — but never one that a dev override lists. */
    fun remember(skin: BundledWebSkin, entries: Map<String, ByteArray>) {
        if (skin.id in WebSkinDevOverride.listedIds()) return
        WebSkinMemory.replace(skin.id, entries)
        // Removing any earlier entry with the same id before appending moves a re-downloaded skin
        // to the end instead of duplicating it.
        mutableSkins.value = mutableSkins.value.filterNot { it.id == skin.id } + skin
    }

    private fun loadAssetPackages(context: Context, found: LinkedHashMap<String, String>) {
        // A failure to list, read or unpack, a missing skin.json or an invalid manifest skips that
        // file silently.
        val assets = runCatching { context.assets.list("branorel-skins/skins") }.getOrNull() ?: return
        assets.filter { it.endsWith(".evskin") }.forEach { fileName ->
            val bytes = runCatching { context.assets.open("branorel-skins/skins/$fileName").use { it.readBytes() } }
                .getOrNull() ?: return@forEach
            val entries = runCatching { EvSkinPackage.unpack(bytes) }.getOrNull() ?: return@forEach
            // The raw package bytes are zeroed once their entries are unpacked.
            bytes.fill(0)
            val manifestBytes = entries["skin.json"] ?: return@forEach
            // The file name is the expected skin id.
            val fileId = fileName.removeSuffix(".evskin")
            when (val parsed = WebSkinManifestParser.parse(manifestBytes.decodeToString(), fileId)) {
                is WebSkinManifestResult.Valid -> if (fileId !in found) {
                    WebSkinMemory.replace(fileId, entries)
                    found[fileId] = parsed.manifest.name
                }
                else -> Unit
            }
        }
    }
}
