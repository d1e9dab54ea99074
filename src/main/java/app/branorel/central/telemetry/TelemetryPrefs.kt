/*
 * Stores the chosen source as its enum name through AndroidOfflineStateStore, and load turns the
 * stored name back into a TelemetryKind.
 */
package app.branorel.central.telemetry

import android.content.Context

import app.branorel.central.platform.device.AndroidOfflineStateStore

/** Persiste a escolha da fonte de telemetria entre sessões. */
object TelemetryPrefs {
    /** Lê a fonte salva, ou null se não houver nenhuma ou se o valor salvo for inválido. */
    fun load(context: Context): TelemetryKind? {
        val saved = AndroidOfflineStateStore(context).read().telemetrySource ?: return null
        // An unknown stored name makes valueOf throw. runCatching turns that into null, so the hub
        // falls back to automatic selection.
        return runCatching { TelemetryKind.valueOf(saved) }.getOrNull()
    }

    fun save(context: Context, kind: TelemetryKind) {
        AndroidOfflineStateStore(context).saveTelemetrySource(kind.name)
    }
}
