/*
 * Keeps all three providers alive for the hub's lifetime and routes every call to the one that
 * kind names, so switching source never rebuilds a provider. kind, status and lastError are
 * Compose state, so anything reading them updates when select, read or refreshPermissions changes
 * them. start must come before the current provider collects anything. While started, select stops
 * the old provider before it starts the new one.
 */
package app.branorel.central.telemetry

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.branorel.central.byd.CarApi
import app.branorel.central.monitoring.UsageMonitor

/**
 * Orquestra os três provedores de telemetria (VEHICLE_API, GPS, DEMO) e expõe uma
 * interface única (start/stop/read/select).
 *
 * Seleção: a preferência salva (TelemetryPrefs) tem prioridade; se não houver, a
 * API BYD é escolhida automaticamente quando disponível, caindo no simulador caso
 * contrário. [select] troca o provedor em tempo de execução e persiste a escolha.
 */
class TelemetryHub(context: Context) {
    private val app = context.applicationContext

    private val vehicle = VehicleApiProvider(app)
    private val gps = GpsTelemetryProvider(app)
    val demo = DemoTelemetryProvider()

    /**
     * initialKind reads vehicle during property initialization, so vehicle must stay declared
     * above this line or it would not yet be set.
     */
    var kind: TelemetryKind by mutableStateOf(initialKind())
        private set
    var status: String by mutableStateOf("")
        private set
    var lastError: String? by mutableStateOf(null)
        private set

    /**
     * Guards start and stop so that repeated calls never start or stop a provider twice. select
     * also checks it to decide whether the newly chosen provider should be started.
     */
    private var started = false

    /** A instância da API BYD usada pela origem VEHICLE_API. */
    val vehicleApi: CarApi get() = vehicle.carApi

    val activeKind: TelemetryKind get() = kind

    private val current: TelemetryProvider
        get() = when (kind) {
            TelemetryKind.VEHICLE_API -> vehicle
            TelemetryKind.GPS -> gps
            TelemetryKind.DEMO -> demo
        }

    /**
     * Runs after kind is set, so status and lastError describe the initial provider even before
     * start is called.
     */
    init {
        refreshStatus()
    }

    fun start() {
        if (started) return
        started = true
        current.start()
        refreshStatus()
    }

    fun stop() {
        if (!started) return
        current.stop()
        started = false
    }

    fun select(next: TelemetryKind) {
        if (kind == next) {
            // Mesma fonte selecionada de novo: reinicia o GPS se estiver ativo.
            if (started && next == TelemetryKind.GPS) {
                gps.stop()
                gps.start()
            }
            refreshStatus()
            return
        }
        // current is resolved from kind, so the stop must come before kind changes and the start
        // after it. Otherwise the wrong provider would be stopped or started.
        if (started) current.stop()
        kind = next
        TelemetryPrefs.save(app, next)
        if (started) current.start()
        refreshStatus()
        UsageMonitor.setting("telemetry_source", when (next) {
            TelemetryKind.VEHICLE_API -> "vehicle"
            TelemetryKind.GPS -> "gps"
            TelemetryKind.DEMO -> "demo"
        })
    }

    /** Reinicia o GPS (se for a origem ativa) para refletir o estado atual da permissão. */
    fun refreshPermissions() {
        if (started && kind == TelemetryKind.GPS) {
            gps.stop()
            gps.start()
            refreshStatus()
        } else {
            refreshStatus()
        }
    }

    /** Uma leitura normalizada da origem atual, ou null. */
    fun read(dt: Float): TelemetryFrame? {
        // refreshStatus runs before the null check, so a read that fails still updates status and
        // lastError.
        val sample = current.read(dt)
        refreshStatus()
        if (sample == null) return null
        return TelemetryFrame(
            sample = sample,
            extras = if (kind == TelemetryKind.VEHICLE_API) vehicle.readExtras() else null,
            instantPowerKw = if (kind == TelemetryKind.DEMO) demo.powerKw else null,
        )
    }

    /** True quando a origem é o GPS e há permissão de localização. */
    fun wantsLocationForeground(): Boolean =
        kind == TelemetryKind.GPS && hasLocationPermission(app)

    /**
     * Example: with nothing saved and vehicle.available false, the result is DEMO. GPS is never
     * picked automatically, only through select or a saved preference.
     */
    private fun initialKind(): TelemetryKind =
        TelemetryPrefs.load(app)
            ?: if (vehicle.available) TelemetryKind.VEHICLE_API else TelemetryKind.DEMO

    private fun refreshStatus() {
        status = current.status
        lastError = current.lastError
    }
}
