/*
 * Holds a saved preset and converts it to and from one JSON document. Engine configurations travel
 * as raw JSON text, which toJson nests as real objects, and fromJson fills defaults for anything
 * that is missing.
 */
package app.branorel.central.audio

import org.json.JSONArray
import org.json.JSONObject

/** Um preset nomeado, salvo como JSON no armazenamento interno. */
data class VehiclePreset(
    val engineBaseJson: String,
    val engineSportJson: String,
    val outputs: List<OutputConfig>,
    val globalEq: FloatArray = defaultGlobalEqArray(), // EQ global
    val voiceLayers: List<VoiceLayer> = emptyList(), // presets de modelo (opcionais)
) {
    fun toJson(name: String, vehicle: String): String {
        val o = JSONObject()
        o.put("name", name)
        o.put("vehicle", vehicle)
        // Empty engine text leaves the key out, and text that cannot be parsed is written as an
        // empty object.
        if (engineBaseJson.isNotEmpty()) o.put(
            "engineBase",
            runCatching { JSONObject(engineBaseJson) }.getOrDefault(JSONObject()),
        )

        if (engineSportJson.isNotEmpty()) o.put(
            "engineSport",
            runCatching { JSONObject(engineSportJson) }.getOrDefault(JSONObject()),
        )

        o.put("globalEq", floatsToJson(globalEq))
        if (voiceLayers.isNotEmpty()) o.put("models", VoiceLayer.listToJson(voiceLayers))
        val arr = JSONArray()
        for (c in outputs) arr.put(c.toJson())
        o.put("outputs", arr)
        return o.toString(2)
    }

    companion object {
        /** Só lê o nome (para listar a partir do JSON do arquivo). */
        fun nameOf(text: String): String = runCatching { JSONObject(text).optString("name", "") }.getOrDefault("")

        fun fromJson(text: String): VehiclePreset? {
            val o = runCatching { JSONObject(text) }.getOrNull() ?: return null
            val arr = o.optJSONArray("outputs")
            val outputs = buildList {
                if (arr != null) for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { add(OutputConfig.fromJson(it)) }
                }
            }.ifEmpty { listOf(OutputConfig(true, 0, -1, defaultGains(), defaultEqArray())) }
            return VehiclePreset(
                engineBaseJson = o.optJSONObject("engineBase")?.toString().orEmpty(),
                engineSportJson = o.optJSONObject("engineSport")?.toString().orEmpty(),
                outputs = outputs,
                globalEq = jsonToFloats(o.optJSONArray("globalEq"), defaultGlobalEqArray()),
                voiceLayers = VoiceLayer.listFromJson(o.optJSONArray("models")),
            )
        }
    }
}
