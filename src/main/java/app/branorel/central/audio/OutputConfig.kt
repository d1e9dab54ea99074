/*
 * Holds one audio output's settings and converts them to and from a JSONObject.
 */
package app.branorel.central.audio

import org.json.JSONObject

/** Configuração de uma saída de áudio: rota, tipo de device, ganhos e EQ. */
data class OutputConfig(
    val enabled: Boolean,
    val usageIndex: Int,
    val deviceType: Int,
    val gains: FloatArray,
    val eq: FloatArray,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("enabled", enabled); put("usageIndex", usageIndex); put("deviceType", deviceType)
        // The arrays are stored under "gains" and "eq" with floatsToJson, so fromJson can read
        // them back.
        put("gains", floatsToJson(gains)); put("eq", floatsToJson(eq))
    }
    companion object {
        /**
         * Missing keys fall back to enabled true, usage index 0, device type -1, and the default
         * gain and EQ arrays given to jsonToFloats.
         */
        fun fromJson(o: JSONObject) = OutputConfig(
            o.optBoolean("enabled", true),
            o.optInt("usageIndex", 0), o.optInt("deviceType", -1),
            jsonToFloats(o.optJSONArray("gains"), defaultGains()),
            jsonToFloats(o.optJSONArray("eq"), defaultEqArray()),
        )
    }
}
