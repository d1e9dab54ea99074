/*
 * Keeps a process-wide list of vehicle profiles fetched from the platform API and the vehicle the
 * user picked, and publishes both through a StateFlow. start must run first: it loads the
 * persisted selection, applies its simulation to DriveNoiseRuntime, creates the API and an IO
 * scope, then fetches immediately and every five minutes after. refresh and forget change the
 * manufacturer filter or clear state under the shared lock. Each fetch passes its result through
 * reconcileVehicleProfiles before publishing it. stop tears down the scope and keeps only the
 * selected vehicle, flagged as offline.
 */
package app.branorel.central.telemetry

import android.content.Context
import app.branorel.central.DriveNoiseRuntime
import app.branorel.central.platform.CentralPlatform
import app.branorel.central.platform.api.CentralApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Process-lifetime BYD profile inventory and explicit user-selected vehicle state. */
object VehicleProfileRuntime {
    /**
     * 300,000 ms, which is five minutes between periodic refreshes.
     */
    private const val REFRESH_INTERVAL_MS = 300_000L
    private val lock = Any()
    private val mutableState = MutableStateFlow(VehicleProfileState())
    val state: StateFlow<VehicleProfileState> = mutableState.asStateFlow()

    private var scope: CoroutineScope? = null
    private var api: CentralApi? = null
    private var store: SelectedVehicleStore? = null
    private var refreshJob: Job? = null
    private var periodicRefreshJob: Job? = null
    private var requestedManufacturer: String? = null
    /**
     * Each fetch captures this value at launch and compares it before every side effect; forget is
     * the only place that increments it.
     */
    private var generation = 0

    fun start(context: Context) {
        synchronized(lock) {
            // A second start while running is ignored; after stop, scope is null again, so start
            // can rebuild everything.
            if (scope != null) return
            val appContext = context.applicationContext
            store = SelectedVehicleStore(appContext)
            val cachedVehicle = store?.read()
            mutableState.value = VehicleProfileState(
                vehicles = listOfNotNull(cachedVehicle),
                selected = cachedVehicle,
                manufacturer = null,
                isLoading = true,
            )
            requestedManufacturer = null
            // Applies the cached vehicle's simulation right away, so the sound settings match
            // before any network result arrives.
            cachedVehicle?.let { DriveNoiseRuntime.applySimulationVehicle(it.simulation) }
            api = CentralPlatform.create(appContext).api
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            // Called while lock is held and after scope and api are set just above, so the first
            // fetch always launches.
            refreshLocked()
            periodicRefreshJob = scope?.launch {
                while (isActive) {
                    delay(REFRESH_INTERVAL_MS)
                    refresh()
                }
            }
        }
    }

    fun refresh(manufacturer: String? = null) {
        synchronized(lock) {
            // Only a new, non-null manufacturer resets the list; passing null or the same name
            // just fetches again with the current filter, so the periodic loop keeps the last
            // requested manufacturer.
            if (manufacturer != null && requestedManufacturer != manufacturer) {
                requestedManufacturer = manufacturer
                // Falls back to the persisted vehicle when nothing is selected yet, so the
                // placeholder list shows at most that one entry while loading.
                val selected = mutableState.value.selected ?: store?.read()
                mutableState.value = VehicleProfileState(
                    vehicles = listOfNotNull(selected),
                    selected = selected,
                    manufacturer = manufacturer,
                    isLoading = true,
                )
            }
            refreshLocked()
        }
    }

    /** Busca de novo com o filtro atual (botão "tentar de novo" da tela de veículo). */
    fun retry() = refresh()

    fun forget() {
        synchronized(lock) {
            // Bumping the generation makes any in-flight refresh discard its result.
            generation += 1
            refreshJob?.cancel()
            requestedManufacturer = null
            // The persisted selection goes too, or the next refresh would read it back.
            store?.clear()
            mutableState.value = VehicleProfileState(
                vehicles = emptyList(),
                selected = null,
                isLoading = false,
            )
        }
    }

    fun select(id: String): Boolean {
        // Only ids in the current published list can be chosen; an unknown id returns false and
        // leaves the store and the simulation untouched.
        val vehicle = mutableState.value.vehicles.firstOrNull { it.id == id } ?: return false
        store?.write(vehicle)
        DriveNoiseRuntime.applySimulationVehicle(vehicle.simulation)
        mutableState.update { it.copy(selected = vehicle) }
        return true
    }

    fun stop() {
        synchronized(lock) {
            refreshJob?.cancel()
            periodicRefreshJob?.cancel()
            scope?.cancel()
            refreshJob = null
            periodicRefreshJob = null
            scope = null
            api = null
            store = null
            requestedManufacturer = null
            // The selection survives stop; the list shrinks to just that vehicle, and offline is set
            // so observers stop showing a loading state.
            mutableState.update {
                it.copy(
                    vehicles = listOfNotNull(it.selected),
                    isLoading = false,
                    offline = true,
                )
            }
        }
    }

    private fun refreshLocked() {
        // Returns silently before start or after stop, because scope and api are both null then.
        val activeScope = scope ?: return
        val activeApi = api ?: return
        // Cancelling the previous fetch means only the most recent request can publish.
        refreshJob?.cancel()
        val refreshGeneration = generation
        refreshJob = activeScope.launch {
            try {
                val remote = activeApi.vehicleProfiles()
                // Checked again after each suspension point, because forget may run while the
                // network call or the main-thread switch is pending.
                if (refreshGeneration != generation) return@launch
                val previous = mutableState.value.selected ?: store?.read()
                val manufacturer = requestedManufacturer
                val reconciledProfile = reconcileVehicleProfiles(
                    remote = remote,
                    previous = previous,
                    manufacturer = manufacturer,
                )
                val vehicles = reconciledProfile.first
                val selected = reconciledProfile.second
                if (refreshGeneration != generation) return@launch
                // The vehicle is persisted and its simulation reapplied only when the reconciled
                // vehicle differs from the prior one, which avoids repeated writes on every
                // periodic refresh.
                if (selected != null && selected != previous) {
                    store?.write(selected)
                    // DriveNoiseRuntime is updated on the main thread rather than the IO
                    // dispatcher.
                    withContext(Dispatchers.Main) {
                        DriveNoiseRuntime.applySimulationVehicle(selected.simulation)
                    }
                }
                if (refreshGeneration != generation) return@launch
                mutableState.value = VehicleProfileState(
                    vehicles = vehicles,
                    selected = selected,
                    manufacturer = manufacturer,
                    isLoading = false,
                    offline = false,
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // On any other exception the existing list and selection stay as they are; only
                // loading is cleared and offline is set.
                mutableState.update { it.copy(isLoading = false, offline = true) }
            }
        }
    }
}
