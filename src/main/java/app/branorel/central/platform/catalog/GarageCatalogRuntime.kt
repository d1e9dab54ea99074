/*
 * Keeps one process-wide catalog state that observers collect, and refreshes it from the platform
 * catalog repository in the background. start sets the repository, locale and an IO worker scope
 * once, then launches a loop that triggers a fetch, waits for it, and sleeps either a fixed poll
 * interval or a growing backoff. refresh and the loop both go through refreshLocked, which keeps a
 * single tracked fetch job. The mutable fields are read and written under lock. stop tears it all
 * down and marks the state offline, after which start can run again.
 */
package app.branorel.central.platform.catalog

import android.content.Context
import android.util.Log
import app.branorel.central.AppLanguage
import app.branorel.central.AppLanguagePreferences
import app.branorel.central.platform.CentralPlatform
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object GarageCatalogRuntime {
    private const val TAG = "GarageCatalogRuntime"
    /**
     * Five minutes between polls while the last fetch succeeded.
     */
    private const val CATALOG_REFRESH_INTERVAL_MS = 5 * 60 * 1_000L
    private const val INITIAL_RECOVERY_INTERVAL_MS = 5_000L
    private const val MAXIMUM_RECOVERY_INTERVAL_MS = 60_000L

    private val lock = Any()
    private val mutableState = MutableStateFlow(GarageCatalogState())

    private var repository: CatalogRepository? = null
    private var locale: PlatformLocale = PlatformLocale.PT_BR
    private var scope: CoroutineScope? = null
    private var periodicRefreshJob: Job? = null
    private var refreshJob: Job? = null

    val state: StateFlow<GarageCatalogState> = mutableState.asStateFlow()

    fun start(context: Context) {
        synchronized(lock) {
            // Repeated start calls are ignored while a scope exists, so the locale is read only on
            // the first start after a stop.
            if (scope != null) return

            val applicationContext = context.applicationContext
            repository = CentralPlatform.create(applicationContext).catalog
            locale = when (AppLanguage.fromTag(AppLanguagePreferences.platformTag(applicationContext))) {
                AppLanguage.EN -> PlatformLocale.EN
                AppLanguage.PT_BR -> PlatformLocale.PT_BR
            }
            val workerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            scope = workerScope
            periodicRefreshJob = workerScope.launch {
                // While offline the wait runs 5s, 10s, 20s, 40s, then stays at 60s; one successful
                // fetch resets it.
                var retryDelay = INITIAL_RECOVERY_INTERVAL_MS
                while (isActive) {
                    // The lock is held only to launch the fetch and is released before joining, so
                    // refresh and stop are not blocked during the network call. A null job means
                    // stop cleared the scope, and the loop just waits.
                    val job = synchronized(lock) { refreshLocked() }
                    job?.join()
                    // Back off exponentially while offline, otherwise poll at the regular interval.
                    val waitTime = if (mutableState.value.offline) {
                        retryDelay.also { retryDelay = (retryDelay * 2).coerceAtMost(MAXIMUM_RECOVERY_INTERVAL_MS) }
                    } else {
                        retryDelay = INITIAL_RECOVERY_INTERVAL_MS
                        CATALOG_REFRESH_INTERVAL_MS
                    }
                    delay(waitTime)
                }
            }
        }
    }

    fun refresh() {
        synchronized(lock) { refreshLocked() }
    }

    fun stop() {
        synchronized(lock) {
            refreshJob?.cancel()
            periodicRefreshJob?.cancel()
            scope?.cancel()
            refreshJob = null
            periodicRefreshJob = null
            scope = null
            repository = null
            // Products are kept, so observers still have the last catalog after stopping.
            mutableState.value = mutableState.value.copy(loading = false, offline = true)
        }
    }

    private fun refreshLocked(): Job? {
        val workerScope = scope ?: return null
        val catalogSource = repository ?: return null
        // Only one fetch job is tracked; a previous one still running is cancelled before the new
        // one starts.
        refreshJob?.cancel()
        // Loading is shown only when there are no products yet; refreshing an existing list does
        // not set it.
        mutableState.update { it.copy(loading = it.products.isEmpty()) }
        refreshJob = workerScope.launch {
            try {
                val products = catalogSource.published(locale)
                mutableState.value = GarageCatalogState(products, loading = false, offline = false)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.e(TAG, "Falha ao atualizar catálogo remoto", error)
                mutableState.update { it.copy(loading = false, offline = true) }
            }
        }
        return refreshJob
    }
}
