/*
 * One voice layer of the loaded sound (a sample set inside the package) with the user's mix for
 * it: gain in dB and mute. The native engine reports the layers as a JSON array, and saved presets
 * keep the mix in the same form, so both read and write through listFromJson and listToJson.
 */
package app.branorel.central.audio

import org.json.JSONArray
import org.json.JSONObject

/** Camada de voz do preset carregado, com o ganho (dB) e o mute escolhidos. */
data class VoiceLayer(
    val label: String,
    val gainDb: Float = 0f,
    val mute: Boolean = false,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("label", label); put("gain_db", gainDb.toDouble()); put("mute", mute)
    }

    companion object {
        /** Lê o JSON do motor nativo; null, vazio ou inválido dá lista vazia. */
        fun listFromJson(text: String?): List<VoiceLayer> =
            if (text.isNullOrBlank()) emptyList()
            else listFromJson(runCatching { JSONArray(text) }.getOrNull())

        /** Entries that are not objects or have a blank label are skipped. */
        fun listFromJson(arr: JSONArray?): List<VoiceLayer> = buildList {
            if (arr != null) for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val label = o.optString("label").takeIf { it.isNotBlank() } ?: continue
                add(VoiceLayer(label, o.optDouble("gain_db", 0.0).toFloat(), o.optBoolean("mute", false)))
            }
        }

        fun listToJson(layers: List<VoiceLayer>): JSONArray =
            JSONArray().apply { layers.forEach { put(it.toJson()) } }
    }
}
