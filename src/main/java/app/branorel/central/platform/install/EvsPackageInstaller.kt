/*
 * Gathers the model file names an .evs manifest references and checks them against ZIP entry
 * names, with both sides NFC-normalized so names that differ only in Unicode composition match.
 */
package app.branorel.central.platform.install

import java.text.Normalizer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/*
 * EVS 包安装相关的纯逻辑工具。
 */

/**
 * 将 .evs ZIP entry 名归一到稳定比较键（NFC）。
 */
fun canonicalEvsEntryName(name: String): String =
    Normalizer.normalize(name, Normalizer.Form.NFC)

/**
 * Returns false when the canonical name is already present, which flags duplicate entries.
 */
fun addCanonicalEvsEntryName(names: MutableSet<String>, name: String): Boolean =
    names.add(canonicalEvsEntryName(name))

/** 没有任何模型引用时视为不满足。 */
fun evsModelReferencesExist(entryNames: Set<String>, modelFiles: List<String>): Boolean =
    modelFiles.isNotEmpty() && modelFiles.all { canonicalEvsEntryName(it) in entryNames }

/**
 * Items that are not objects or lack a primitive "file" are dropped, and a null array yields an
 * empty list.
 */
private fun evsModelFilesFromNode(modelsArr: JsonArray?): List<String> =
    modelsArr?.mapNotNull { file ->
        ((file as? JsonObject)?.get("file") as? JsonPrimitive)?.content
    }.orEmpty()

fun evsManifestModelFiles(manifest: JsonObject): List<String> {
    val presetModels = manifest["preset_models"] as? JsonArray
    // Top-level "models" is read only when "preset_models" is missing, not an array, or empty.
    return if (presetModels.isNullOrEmpty()) {
        evsModelFilesFromNode(manifest["models"] as? JsonArray)
    } else {
        // Files from all presets are concatenated in order, and duplicates are kept.
        presetModels.flatMap { preset ->
            evsModelFilesFromNode((preset as? JsonObject)?.get("models") as? JsonArray)
        }
    }
}
