/*
 * Keeps skin files only in one process-wide map keyed by full asset path, with every access
 * synchronized on that map. replace swaps all of one skin's files at once, and forgetDownloaded
 * drops everything outside the bundled skins. open and replace work on copies, so no caller shares
 * a stored array.
 */
package app.branorel.central.webskin

import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Memória VOLÁTIL p/ os arquivos das skins (não grava em disco).
 */
object WebSkinMemory {
    private val files = HashMap<String, ByteArray>()

    fun replace(skinId: String, entries: Map<String, ByteArray>) {
        val prefix = "branorel-skins/skins/$skinId/"
        synchronized(files) {
            // Drop every file of the previous revision, zeroing the removed bytes.
            files.keys.filter { it.startsWith(prefix) }.forEach { stale ->
                files.remove(stale)?.fill(0)
            }
            entries.forEach { (path, bytes) ->
                if (!path.startsWith("sdk/")) files["$prefix$path"] = bytes.copyOf()
            }
        }
    }

    /** Keeps only the files of the bundled skins; the rest is removed and zeroed. */
    fun forgetDownloaded() {
        val bundled = WebSkinCatalog.bundledSkinIds.map { "branorel-skins/skins/$it/" }
        synchronized(files) {
            val stale = files.keys.filterNot { key -> bundled.any { key.startsWith(it) } }
            stale.forEach { files.remove(it)?.fill(0) }
        }
    }

    fun containsSkin(skinId: String): Boolean {
        val prefix = "branorel-skins/skins/$skinId/"
        return synchronized(files) { files.keys.any { it.startsWith(prefix) } }
    }

    fun open(assetPath: String): InputStream? {
        // Only paths containing /skins/ are looked up. Any other path returns null, and so does a
        // missing file.
        if (!assetPath.contains("/skins/")) return null
        return synchronized(files) { files[assetPath]?.copyOf() }?.let(::ByteArrayInputStream)
    }
}
