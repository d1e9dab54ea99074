/*
 * Converts EQ float arrays to and from JSONArray at a fixed length, and builds the default gain
 * packet and EQ arrays that presets, outputs and manifests fall back to.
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

/**
 * Pacote de ganhos padrão: camadas motor/escape em carga e em overrun (0..3), volume mestre (4,
 * 0..2) e corte do passa-baixa em Hz (5). Tudo em ganho unitário, passa-baixa aberto.
 */
fun defaultGains(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 1f, 20_000f)

/** Centres of the 13 EQ bands, in Hz. */
private val EQ_BAND_HZ = floatArrayOf(31f, 50f, 80f, 125f, 200f, 315f, 500f, 800f, 1250f, 2000f, 3150f, 5000f, 8000f)

/**
 * Flat EQ for [channels] channels: each band is (frequency Hz, gain dB, Q), so the array holds
 * channels × [NativeAudioEngine.EQ_BANDS] × [NativeAudioEngine.EQ_PARAMS] floats.
 */
private fun flatEq(channels: Int): FloatArray = FloatArray(channels * NativeAudioEngine.EQ_BANDS * NativeAudioEngine.EQ_PARAMS) {
    val band = (it / NativeAudioEngine.EQ_PARAMS) % NativeAudioEngine.EQ_BANDS
    when (it % NativeAudioEngine.EQ_PARAMS) {
        0 -> EQ_BAND_HZ[band]
        1 -> 0f
        else -> 1f
    }
}

/** EQ de camada padrão (plano): [NativeAudioEngine.LAYER_EQ_SIZE] floats. */
fun defaultEqArray(): FloatArray = flatEq(NativeAudioEngine.EQ_CHANNELS)

/** EQ global padrão (plano): [NativeAudioEngine.GLOBAL_EQ_SIZE] floats. */
fun defaultGlobalEqArray(): FloatArray = flatEq(1)
