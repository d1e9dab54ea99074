/*
 * Keeps provisioning and offline settings in one JSON document under a single SharedPreferences
 * key, replacing several legacy preference files. Every mutator goes through update, which reads,
 * transforms and writes under one lock, so concurrent changes to different fields don't overwrite
 * each other. The first read that finds no decodable document builds state from the legacy files
 * and saves it. clearAll wipes those files before writing defaults.
 */
package app.branorel.central.platform.device

import android.content.Context
import kotlinx.serialization.json.Json

/** Non-secret durable local state for provisioning and offline operation. */
class AndroidOfflineStateStore(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )
    private val lock = Any()

    fun read(): OfflineState = synchronized(lock) { readLocked() }

    fun markProvisioned(deviceId: String) {
        update { it.copy(provisioned = true, deviceId = deviceId.trim()) }
    }

    fun clearProvisioning() {
        // Resets only the provisioning fields; all other saved settings are copied unchanged.
        update { it.copy(provisioned = false, deviceId = "") }
    }

    /**
     * Legacy files are cleared with commit, which writes synchronously, before defaults replace
     * the document. A later migration, which runs whenever the document is missing or undecodable,
     * then finds nothing to restore.
     */
    fun clearAll() = synchronized(lock) {
        listOf(
            LEGACY_PROVISIONING,
            LEGACY_PRESETS,
            LEGACY_VEHICLE_PROFILE,
            LEGACY_TELEMETRY,
        ).forEach { name ->
            appContext.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
        }
        writeLocked(OfflineState())
    }

    fun saveLastSampleKey(key: String) {
        update { it.copy(lastSampleKey = key) }
    }

    fun saveSelectedVehicleJson(json: String?) {
        update { it.copy(selectedVehicleJson = json) }
    }

    fun saveTelemetrySource(source: String) {
        update { it.copy(telemetrySource = source) }
    }

    fun saveUserPreference(key: String, value: String) {
        require(key.isNotBlank()) { "Offline preference key must not be blank" }
        // Adds or replaces one map entry; a repeated key keeps the newest value.
        update { it.copy(userPreferences = it.userPreferences + (key to value)) }
    }

    /**
     * Reads the whole document under the lock and returns null for an unknown key.
     */
    fun userPreference(key: String): String? = read().userPreferences[key]

    private fun update(transform: (OfflineState) -> OfflineState) = synchronized(lock) {
        writeLocked(transform(readLocked()))
    }

    private fun readLocked(): OfflineState {
        val encoded = preferences.getString(DOCUMENT, null)
        val decoded = encoded?.let {
            // A corrupt document decodes to null and falls through to migration, which replaces it
            // with whatever the legacy files hold.
            runCatching { JSON.decodeFromString(OfflineState.serializer(), it) }.getOrNull()
        }
        if (decoded != null) return decoded
        // Saves the migrated state so later reads decode it directly; the legacy files are left in
        // place.
        return migrateLegacyState().also(::writeLocked)
    }

    private fun migrateLegacyState(): OfflineState {
        val provisioning = appContext.getSharedPreferences(LEGACY_PROVISIONING, Context.MODE_PRIVATE)
        val presets = appContext.getSharedPreferences(LEGACY_PRESETS, Context.MODE_PRIVATE)
        val profile = appContext.getSharedPreferences(LEGACY_VEHICLE_PROFILE, Context.MODE_PRIVATE)
        val telemetry = appContext.getSharedPreferences(LEGACY_TELEMETRY, Context.MODE_PRIVATE)
        return OfflineState(
            provisioned = provisioning.getBoolean(LEGACY_PROVISIONED, false),
            deviceId = provisioning.getString(LEGACY_DEVICE_ID, "").orEmpty(),
            lastSampleKey = presets.getString(LEGACY_LAST_SAMPLE, null),
            selectedVehicleJson = profile.getString(LEGACY_SELECTED_VEHICLE, null),
            telemetrySource = telemetry.getString(LEGACY_TELEMETRY_SOURCE, null),
        )
    }

    private fun writeLocked(state: OfflineState) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next readLocked already sees this document.
        preferences.edit()
            .putString(DOCUMENT, JSON.encodeToString(OfflineState.serializer(), state))
            .apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "branorel_offline_state_v1"
        const val DOCUMENT = "state"

        const val LEGACY_PROVISIONING = "branorel_local_provisioning_v1"
        const val LEGACY_PROVISIONED = "provisioned"
        const val LEGACY_DEVICE_ID = "device_id"

        const val LEGACY_PRESETS = "drivenoise_presets"
        const val LEGACY_LAST_SAMPLE = "last_vehicle"

        const val LEGACY_VEHICLE_PROFILE = "branorel_vehicle_profile"
        const val LEGACY_SELECTED_VEHICLE = "selected_profile"

        const val LEGACY_TELEMETRY = "drivenoise_telemetry"
        const val LEGACY_TELEMETRY_SOURCE = "source"

        val JSON: Json = Json {
            // Unknown keys are ignored and defaults are always written, so documents with extra or
            // missing fields still decode. Null fields are omitted on write and read back as null.
            ignoreUnknownKeys = true
            encodeDefaults = true
            explicitNulls = false
        }
    }
}
