/*
 * Keeps each skin's overrides as a JSON object with "settings" and "colors" sections and mirrors
 * every change into SharedPreferences. ensureLoaded has to run first: while prefs is null, edits
 * change only memory and nothing is written to disk. Loading first migrates renamed skin ids and
 * then parses each stored string. setSetting and setColor check their input, and both then go
 * through edit, which rebuilds one section inside the flow's atomic update.
 */
package app.branorel.central.webskin

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Per-skin overrides sent by clients. They are kept in memory in [overrides]
 * and persisted to SharedPreferences as one JSON object per skin id, re-read
 * on the first [ensureLoaded].
 */
object WebSkinSettingsStore {
    private const val PREFS = "branorel_web_skins"
    private val overridesMutable = MutableStateFlow<Map<String, JsonObject>>(emptyMap())
    val overrides: StateFlow<Map<String, JsonObject>> = overridesMutable.asStateFlow()

    /**
     * This is set last in ensureLoaded, after the map is filled, so a non-null value means loading
     * has finished. Volatile lets the unlocked check see it from other threads.
     */
    @Volatile
    internal var prefs: SharedPreferences? = null

    /** Off the main thread: SharedPreferences reads block. */
    suspend fun ensureLoaded(context: Context) {
        // This check skips the lock. It is repeated under the lock because two callers can both
        // get past it.
        if (prefs != null) {
            return
        }
        withContext(Dispatchers.IO) {
            synchronized(this@WebSkinSettingsStore) {
                if (prefs != null) {
                    return@synchronized
                }
                val store = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                migrateRenamedSkins(store)
                // A value that isn't a JSON object is dropped; the next edit overwrites it.
                overridesMutable.value = store.all.mapNotNull { (skinId, raw) ->
                    (raw as? String)?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() as? JsonObject }
                        ?.let { skinId to it }
                }.toMap()
                prefs = store
            }
        }
    }

    /** Moves overrides stored under a renamed skin's old id to its new id,
     *  unless the new id already has some. */
    internal fun migrateRenamedSkins(prefs: SharedPreferences) {
        val editor = prefs.edit()
        var dirty = false
        for ((oldId, newId) in WebSkinCatalog.RENAMED_SKIN_IDS) {
            val raw = prefs.getString(oldId, null) ?: continue
            // An entry that already exists under the new id wins. The old entry is removed in
            // either case.
            if (!prefs.contains(newId)) {
                editor.putString(newId, raw)
            }
            editor.remove(oldId)
            dirty = true
        }
        if (dirty) {
            // Synchronous, so the entries are read back already migrated.
            editor.commit()
        }
    }

    fun setSetting(
        skinId: String,
        key: String,
        value: JsonPrimitive,
    ) {
        // Dry-run through the same write the patch runs: anything the spec
        // would reject is refused before it persists.
        if (WebSkinSettingSpec.byKey[key]?.write?.invoke(WebSkinSettings(), value) == null) {
            // An unknown key has no spec and is refused here too. The check runs against a default
            // WebSkinSettings, not against this skin's stored values.
            return
        }
        edit(skinId, "settings") { it + (key to value) }
    }

    fun setColor(
        skinId: String,
        slot: String,
        hex: String,
    ) {
        // A value that isn't a parseable color, or an unknown slot, is refused.
        val color = WebSkinColors.normalizeHexColor(hex) ?: return
        if (slot !in WebSkinColors.SLOTS) {
            return
        }
        // The normalized color string is what gets stored, not the hex text as given.
        edit(skinId, "colors") { it + (slot to JsonPrimitive(color)) }
    }

    /** Drop every skin's overrides, in memory and on disk, at once. */
    fun forget() {
        synchronized(this) {
            overridesMutable.value = emptyMap()
            // The clear is committed synchronously under the same lock ensureLoaded takes. If
            // prefs is still null, only memory is cleared.
            prefs?.edit()?.clear()?.commit()
        }
    }

    fun reset(skinId: String) {
        // The disk removal is scheduled inside the update, as edit does for its write, so each
        // run of the lambda, retries included, removes the stored entry too.
        overridesMutable.update {
            prefs?.edit()?.remove(skinId)?.apply()
            it - skinId
        }
    }

    private fun edit(
        skinId: String,
        section: String,
        transform: (Map<String, JsonElement>) -> Map<String, JsonElement>,
    ) {
        if (!WebSkinContract.SKIN_ID_PATTERN.matches(skinId)) {
            return // only ids matching the pattern; they key the stored entry
        }
        // transform runs inside the CAS, so a concurrent edit to the other
        // section of the same skin retries instead of being overwritten.
        overridesMutable.update { overrides ->
            val current = overrides[skinId].orEmpty()
            // A section that isn't a JSON object is treated as empty.
            val sectionValue = (current[section] as? JsonObject).orEmpty()
            // The other sections are kept unchanged, so editing "colors" leaves "settings" as it
            // was.
            val others = current.filterKeys { it != section }
            val rebuilt = JsonObject(others + (section to JsonObject(transform(sectionValue))))
            // Every run of the lambda, retries included, writes the whole rebuilt entry for this
            // skin as one JSON string.
            prefs?.edit()?.putString(skinId, rebuilt.toString())?.apply()
            overrides + (skinId to rebuilt)
        }
    }
}
