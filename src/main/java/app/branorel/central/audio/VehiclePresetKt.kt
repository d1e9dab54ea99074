/*
 * Converts EQ float arrays to and from JSONArray at a fixed length.
 */
@file:JvmName("VehiclePresetKt")

package app.branorel.central.audio

import org.json.JSONArray

fun floatsToJson(values: FloatArray): JSONArray {
    val arr = JSONArray()
    for (v in values) arr.put(v.toDouble())
    return arr
}

/** Lê um array de doubles para FloatArray tamanho-fixo (padrão se ausente/incompatível). */
fun jsonToFloats(arr: JSONArray?, fallback: FloatArray): FloatArray {
    // A length mismatch returns a copy of the fallback, so the caller's default array is never
    // shared.
    if (arr == null || arr.length() != fallback.size) return fallback.copyOf()
    // Entries that are not numbers read as 0.0.
    return FloatArray(arr.length()) { arr.optDouble(it, 0.0).toFloat() }
}
