/*
 * Keeps each vehicle's named audio presets as one JSON file per preset in internal storage, and
 * per-vehicle choices in private SharedPreferences. Callers derive a folder key with vehicleKey,
 * then pass it to list, save, load and delete, which all turn names into files through sanitize.
 * The last vehicle goes to the device offline state, while the last preset, voice model and
 * auto-start flag are preference keys of prefix plus vehicle key.
 */
package app.branorel.central.audio

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.branorel.central.monitoring.UsageMonitor
import app.branorel.central.platform.device.AndroidOfflineStateStore
import java.io.File

/**
 * Persistência dos presets de áudio (JSON-por-arquivo).
 *
 * - Os presets do usuário ficam em `files/user_presets/<veículo>/<nome>.json`.
 * - A última escolha por veículo (preset/modelo) fica em SharedPreferences;
 *   o último veículo fica no estado offline do dispositivo.
 */
object PresetStore {
    private const val TAG = "PresetStore"
    private const val PREFS = "drivenoise_presets"
    private const val KEY_LAST_MODEL_PRESET_PREFIX = "last_model_preset:"
    private const val KEY_LAST_PRESET_PREFIX = "last_preset:"
    private const val KEY_AUTO_START_SOUND = "auto_start_sound"

    /** Nome do preset de fábrica. */
    const val DEFAULT_NAME = "Padrão (fábrica)"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun offlineState(context: Context): AndroidOfflineStateStore = AndroidOfflineStateStore(context)

    /** Chave estável do veículo, derivada do rótulo (ex.: "BMW i4" → "BMW_i4"). */
    fun vehicleKey(preset: AudioPreset): String = sanitize(preset.label)

    /**
     * Swaps each character that is not a letter, digit, '-' or '_' for '_' one for one, so Unicode
     * letters survive: "Padrão (fábrica)" becomes "Padrão__fábrica_". Empty input falls back to
     * "veiculo", so the path segment is never empty.
     */
    private fun sanitize(s: String): String =
        s.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '_' }
            .joinToString("").ifEmpty { "veiculo" }

    private fun dir(context: Context, vehicleKey: String): File =
        File(File(context.filesDir, "user_presets"), vehicleKey)

    /**
     * Save, load and delete all sanitize the name the same way, so one name always maps to one
     * file.
     */
    private fun fileFor(context: Context, vehicleKey: String, name: String): File =
        File(dir(context, vehicleKey), "${sanitize(name)}.json")

    /** Nomes dos presets salvos para esse veículo, ordenados. */
    fun list(context: Context, vehicleKey: String): List<String> {
        val d = dir(context, vehicleKey)
        // listFiles gives null while the vehicle folder does not exist, which yields an empty
        // list.
        val files = d.listFiles { f -> f.isFile && f.name.endsWith(".json") } ?: return emptyList()
        // Names come from each file's "name" field, not the file name, and are sorted in
        // case-sensitive string order.
        return files.mapNotNull { runCatching { VehiclePreset.nameOf(it.readText()) }.getOrNull()?.takeIf { n -> n.isNotEmpty() } }.sorted()
    }

    /**
     * Salva/sobrescreve um preset. Devolve true em sucesso.
     * Em caso de erro, registra no log e devolve false.
     */
    fun save(context: Context, vehicleKey: String, name: String, vehicleLabel: String, preset: VehiclePreset): Boolean {
        return try {
            val f = fileFor(context, vehicleKey, name)
            // The first save creates the user_presets and vehicle folders, and an existing file
            // with the same sanitized name is overwritten.
            f.parentFile?.mkdirs()
            f.writeText(preset.toJson(name, vehicleLabel))
            true
        } catch (t: Throwable) {
            Log.e(TAG, "salvar preset falhou: $name", t)
            false
        }
    }

    fun load(context: Context, vehicleKey: String, name: String): VehiclePreset? =
        runCatching {
            val f = fileFor(context, vehicleKey, name)
            // A missing file, a read error or JSON that cannot be parsed all end as null.
            if (!f.isFile) null else VehiclePreset.fromJson(f.readText())
        }.getOrNull()

    fun delete(context: Context, vehicleKey: String, name: String): Boolean =
        runCatching { fileFor(context, vehicleKey, name).delete() }.getOrDefault(false)

    // ---- Última escolha por veículo ----

    /** Chave do último veículo escolhido (ou null). */
    fun lastVehicleKey(context: Context): String? =
        offlineState(context).read().lastSampleKey

    fun setLastVehicleKey(context: Context, vehicleKey: String) {
        offlineState(context).saveLastSampleKey(vehicleKey)
    }

    /** Último preset escolhido para um veículo, ou null. */
    fun lastPresetName(context: Context, vehicleKey: String): String? =
        prefs(context).getString(KEY_LAST_PRESET_PREFIX + vehicleKey, null)

    fun setLastPresetName(context: Context, vehicleKey: String, name: String?) {
        prefs(context).edit().apply {
            // Null clears the stored choice rather than storing a value.
            if (name == null) remove(KEY_LAST_PRESET_PREFIX + vehicleKey)
            else putString(KEY_LAST_PRESET_PREFIX + vehicleKey, name)
            // apply() updates memory at once and writes to disk in the background.
            apply()
        }
    }

    /** Último modelo de voz escolhido para um veículo (ou null). */
    fun lastModelPresetName(context: Context, vehicleKey: String): String? =
        prefs(context).getString(KEY_LAST_MODEL_PRESET_PREFIX + vehicleKey, null)

    fun setLastModelPresetName(context: Context, vehicleKey: String, name: String) =
        prefs(context).edit().putString(KEY_LAST_MODEL_PRESET_PREFIX + vehicleKey, name).apply()

    /** Preferência de iniciar o som automaticamente. */
    fun autoStartSound(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTO_START_SOUND, false)

    fun setAutoStartSound(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_START_SOUND, enabled).apply()
        // Reported to UsageMonitor under the same key only after the preference edit.
        UsageMonitor.setting(KEY_AUTO_START_SOUND, enabled.toString())
    }
}
