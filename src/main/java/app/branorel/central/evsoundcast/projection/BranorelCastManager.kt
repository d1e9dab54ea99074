/*
 * Projects a selected dashboard onto the vehicle's cluster display, and takes it off again, as a
 * state machine whose every public operation runs under one mutex. Activation checks support,
 * starts the proxy, prepares RCC, finds the cluster display, asks DriveNoiseService for the
 * overlay and then materializes it. Each step is published through the state flow. Before each
 * step that changes the cluster, a recovery stage is written to preferences, so an interrupted
 * session comes back as RecoveryPending. Failures after a change go through the restore path, and
 * ADAS hiding shares the same lock.
 */
package app.branorel.central.evsoundcast.projection

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log
import androidx.core.content.ContextCompat
import app.branorel.central.DriveNoiseService
import app.branorel.central.evsoundcast.adas.AdasVisibilityCoordinator
import app.branorel.central.evsoundcast.adas.AdasVisibilityPolicy
import app.branorel.central.evsoundcast.capability.ClusterCapabilityDetector
import app.branorel.central.evsoundcast.core.ClusterDiagnostics
import app.branorel.central.evsoundcast.core.ClusterSupportResult
import app.branorel.central.evsoundcast.core.ClusterSupportStatus
import app.branorel.central.evsoundcast.core.BranorelCastState
import app.branorel.central.evsoundcast.core.displayIdOrNull
import app.branorel.central.evsoundcast.core.hasProjectionSession
import app.branorel.central.evsoundcast.display.ClusterDisplayDetector
import app.branorel.central.evsoundcast.transport.BydAutoContainerBridge
import app.branorel.central.evsoundcast.transport.ClusterProxyBootstrap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Drives the projection of the BranoRel dashboard onto the instrument cluster.
 * The mutex serializes activation, restoration and ADAS operations.
 */
class BranorelCastManager(context: Context) {
    private val app = context.applicationContext
    private val preferences = ClusterPreferences(app)
    private val proxy = ClusterProxyBootstrap(app)
    internal val detector = ClusterDisplayDetector(app)
    private val capability = ClusterCapabilityDetector(app, proxy, detector)
    private val byd = BydAutoContainerBridge(proxy)
    private val adasVisibility = AdasVisibilityCoordinator(app, proxy)
    private val lock = Mutex()
    /**
     * The initial state is read from the persisted journal, so a session left half-applied shows
     * as RecoveryPending before any call. This relies on preferences being declared above this
     * line, because property initializers run in declaration order.
     */
    private val _state = MutableStateFlow<BranorelCastState>(persistedState())
    val state: StateFlow<BranorelCastState> = _state.asStateFlow()
    /**
     * Written only by checkSupportUnlocked. It is read without the lock by diagnostics and by the
     * ADAS policy evaluation; it stays null until a support check has run.
     */
    private val lastSupport = AtomicReference<ClusterSupportResult?>(null)
    /**
     * Starts from the stored preference. Assigning null stores the null but sends nothing. A
     * non-null dashboard set while the state is PresentationUnconfirmed is pushed to the service
     * at once, without waiting for a result.
     */
    var dashboard: ClusterDashboard? = preferences.dashboard
        set(value) {
            field = value
            if (value == null) return
            val current = _state.value
            if (current is BranorelCastState.PresentationUnconfirmed) {
                requestClusterDashboard(current.displayId, value)
            }
        }

    /**
     * Public entry point that takes the lock; internal callers already hold it and use
     * checkSupportUnlocked directly.
     */
    suspend fun checkSupport(): ClusterSupportResult = lock.withLock {
        checkSupportUnlocked()
    }

    /**
     * A user activation never resumes a journal: any pending recovery blocks it.
     */
    suspend fun activate(): Result<Unit> = lock.withLock { activateUnlocked(false) }

    /**
     * Passes true so that a journal persisted at the "active" stage can rerun the full sequence
     * instead of being rejected.
     */
    internal suspend fun reactivateActiveSession(): Result<Unit> = lock.withLock {
        activateUnlocked(true)
    }

    private suspend fun activateUnlocked(allowActiveJournal: Boolean): Result<Unit> {
        // Fallback text for the RCC and materialization errors when the result carries neither an
        // error nor a payload.
        var emptyResponseFallback = "resposta vazia"
        // Only a persisted "active" journal may be resumed; any other pending recovery blocks activation.
        val resumesActiveJournal = allowActiveJournal && preferences.recoveryPending &&
            preferences.recoveryStage == RECOVERY_STAGE_ACTIVE
        // Example: with a journal at stage "overlay", even reactivateActiveSession is blocked,
        // because resumesActiveJournal is false. With stage "active", reactivation passes this
        // check and also the early success return below.
        if (((_state.value is BranorelCastState.RecoveryPending) || preferences.recoveryPending) &&
            !resumesActiveJournal
        ) {
            // If the flag is set but no stage was stored, the literal "persisted" is shown.
            val stage = preferences.recoveryStage ?: "persisted"
            _state.value = BranorelCastState.RecoveryPending(stage, preferences.recoveryDisplayId,
                "A sessão anterior precisa ser restaurada antes de nova ativação.")
            return Result.failure(IllegalStateException("Há uma recuperação do painel pendente."))
        }
        if (_state.value.hasProjectionSession() && !resumesActiveJournal) return Result.success(Unit)
        val selectedDashboard = dashboard ?: return Result.failure(IllegalStateException("Nenhuma skin selecionada."))
        // Asks for any leftover overlay to be removed without a receiver and without waiting. A
        // failed request is only logged.
        requestClusterOverlayRemoval()
        _state.value = BranorelCastState.CheckingCapabilities
        // Nothing on the cluster has changed yet, so an unsupported result fails without
        // restoring.
        val support = checkSupportUnlocked()
        if (!support.supported) return fail(support.status, support.message)

        _state.value = BranorelCastState.StartingProxy
        // A proxy that is already connected is reused. On a failed start the message depends on
        // whether USB authorization is still pending.
        if (!proxy.connected) {
            val proxyStarted = proxy.start()
            if (!proxyStarted) return fail(
                ClusterSupportStatus.PROXY_UNAVAILABLE,
                if (proxy.usbAuthorizationPending) {
                    "Permita a depuração USB nesta central e toque em Ativar no painel do veículo de novo."
                } else {
                    "O ADB local da central não respondeu."
                }
            )
        }

        // Display ids are taken before RCC preparation so that waitForClusterDisplay can tell a
        // newly created display from existing ones.
        val baseline = detector.listDisplays().map { it.displayId }.toSet()
        val preCreated = detector.resolveClusterTarget()
        if (preCreated != null) {
            Log.i(TAG, "superfície Fission pré-existente id=${preCreated.display.displayId} " +
                "layerStack=${preCreated.layerStack ?: "não exposto"} confiança=${preCreated.confidence}")
        }
        _state.value = BranorelCastState.PreparingCluster
        // Tells the proxy whether a cluster surface already exists, and hands it a callback that
        // persists the "rcc" stage. Whether that callback ran is read back through
        // preferences.recoveryPending below.
        val rcc = proxy.prepareRccProjection(preCreated != null) {
            markRecoveryPending(RECOVERY_STAGE_RCC)
        }
        if (!rcc.success) {
            val message = "Preparação RCC falhou: ${rcc.error ?: rcc.payload ?: emptyResponseFallback}"
            // A written "rcc" journal means the cluster may already be changed, so the failure
            // restores first. Without it the failure is reported as unsupported firmware with
            // nothing to undo.
            return if (preferences.recoveryPending) {
                failAfterMutation(ClusterSupportStatus.AUTOCONTAINER_UNAVAILABLE, message)
            } else {
                fail(ClusterSupportStatus.UNSUPPORTED_FIRMWARE, message)
            }
        }

        _state.value = BranorelCastState.WaitingForDisplay
        // Up to three attempts: a display that already exists, then up to 4000 ms waiting for one
        // that is not in the baseline, then a last lookup that catches a display appearing just
        // after the timeout.
        val display = detector.findExistingClusterDisplay()
            ?: withTimeoutOrNull(DISPLAY_TIMEOUT_MILLIS) {
                detector.waitForClusterDisplay(baseline, DISPLAY_TIMEOUT_MILLIS)
            }
            ?: detector.findExistingClusterDisplay()
        if (display == null) return failAfterMutation(
            ClusterSupportStatus.DISPLAY_NOT_CREATED,
            "O cluster foi preparado, mas a superfície Fission não foi redetectada."
        )

        // The journal is written before each change (overlay, materialize, active). If it cannot
        // be persisted, the change is not attempted and the restore path runs instead.
        if (!markRecoveryPending(RECOVERY_STAGE_OVERLAY, display.displayId)) return failAfterMutation(
            ClusterSupportStatus.UNKNOWN_ERROR,
            "O cluster foi preparado, mas o journal do overlay não foi persistido."
        )
        // Waits up to 12000 ms for the service to confirm the overlay. A timeout counts as
        // failure.
        val overlayShown = showClusterDashboardAndAwait(display.displayId, selectedDashboard)
        if (!overlayShown) return failAfterMutation(
            ClusterSupportStatus.UNKNOWN_ERROR,
            "O cluster foi preparado, mas o overlay da skin não pôde ser criado."
        )
        if (!markRecoveryPending(RECOVERY_STAGE_MATERIALIZE, display.displayId)) return failAfterMutation(
            ClusterSupportStatus.UNKNOWN_ERROR,
            "O overlay foi criado, mas o journal da materialização não foi persistido."
        )
        val materialized = byd.materializeProjection()
        if (!materialized.success) return failAfterMutation(
            ClusterSupportStatus.AUTOCONTAINER_UNAVAILABLE,
            "A materialização 45 → 16 → 35 falhou: " +
                (materialized.error ?: materialized.payload ?: emptyResponseFallback)
        )
        // "active" is the only stage that reactivateActiveSession may resume. The journal stays
        // pending after success, so an unclean exit is restored on the next start.
        if (!markRecoveryPending(RECOVERY_STAGE_ACTIVE, display.displayId)) return failAfterMutation(
            ClusterSupportStatus.UNKNOWN_ERROR,
            "A skin foi materializada, mas o journal ativo não foi persistido."
        )
        // A payload containing "reload=skipped" selects the message for an RCC that was already
        // active.
        _state.value = BranorelCastState.PresentationUnconfirmed(
            display.displayId,
            if (rcc.payload?.contains("reload=skipped") == true) {
                "RCC já ativo; overlay criado e sequência 45 → 16 → 35 concluída."
            } else {
                "RCC recarregado, overlay criado e sequência 45 → 16 → 35 concluída."
            }
        )
        return Result.success(Unit)
    }

    /**
     * The ADAS restore runs even when the cluster restore failed. Its failure takes precedence in
     * the returned result.
     */
    suspend fun restoreOriginalCluster(): Result<Unit> = lock.withLock {
        _state.value = BranorelCastState.RestoringCluster
        val restoreResult = restoreUnlocked()
        val adasResult = adasVisibility.restoreIfPending()
        if (adasResult.isFailure) adasResult else restoreResult
    }

    suspend fun hideAdas(parkedAcknowledged: Boolean): Result<Unit> = lock.withLock {
        // Requires a projection session that is not awaiting recovery.
        if (!_state.value.hasProjectionSession() || _state.value is BranorelCastState.RecoveryPending) {
            return Result.failure(IllegalStateException("Ative o BranoRel no display antes de ocultar o ADAS."))
        }
        // Evaluated from the cached support result, which may be null if no support check has run.
        val capability = AdasVisibilityPolicy.evaluate(lastSupport.get())
        adasVisibility.hide(capability, parkedAcknowledged)
    }

    suspend fun restoreAdas(): Result<Unit> = lock.withLock {
        adasVisibility.restore()
    }

    internal suspend fun restoreAdasIfPending(): Result<Unit> = lock.withLock {
        adasVisibility.restoreIfPending()
    }

    /**
     * Runs without the lock, so it reports the current snapshots even while an activation is in
     * progress.
     */
    fun diagnostics(): ClusterDiagnostics {
        val latestSupport = lastSupport.get()
        return ClusterDiagnostics(
            firmware = latestSupport?.firmware,
            androidVersion = latestSupport?.androidVersion ?: "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            autoContainerAvailable = latestSupport?.autoContainerAvailable == true,
            proxyConnected = proxy.connected,
            proxyUid = proxy.uid,
            displays = detector.listDisplays(),
            clusterDisplayId = state.value.displayIdOrNull(),
            lastCommand = byd.lastCommand,
            lastError = (state.value as? BranorelCastState.Error)?.message,
            presentationConfirmed = false,
            adasMaskActive = preferences.adasMaskActive,
            adasVisibility = AdasVisibilityPolicy.evaluate(latestSupport)
        )
    }

    private suspend fun checkSupportUnlocked(): ClusterSupportResult {
        // Any exception from the capability check becomes an UNKNOWN_ERROR result, so callers
        // always get a value, which is also cached.
        val result = runCatching { capability.check() }.getOrElse {
            ClusterSupportResult(ClusterSupportStatus.UNKNOWN_ERROR,
                "Não foi possível verificar o suporte do painel.",
                null,
                androidVersion = "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        }
        lastSupport.set(result)
        Log.i(TAG, "support=${result.status} firmware=${result.firmware} " +
            "displays=${result.displays}")
        return result
    }

    private suspend fun restoreUnlocked(): Result<Unit> {
        // The journal's display id wins over the current state, since the state may already have
        // moved to RestoringCluster.
        val restoredDisplayId = preferences.recoveryDisplayId ?: state.value.displayIdOrNull()
        // All three teardown steps run even when an earlier one fails. Because of &&
        // short-circuiting, the journal is cleared only when both the BYD restore and the overlay
        // removal succeeded.
        val result = byd.restoreOriginalCluster()
        val overlayRemoved = hideClusterOverlayAndAwait()
        proxy.stop()
        return if (result.success && overlayRemoved && preferences.clearRecoveryPending()) {
            _state.value = BranorelCastState.Idle
            Result.success(Unit)
        } else {
            // Error precedence: BYD failure first, then unconfirmed overlay removal, then a
            // journal that could not be cleared.
            val error = if (!result.success) result.error ?: result.payload ?: "recovery failed"
            else if (!overlayRemoved) {
                "Restauração concluída, mas a remoção do overlay não foi confirmada."
            } else "Restauração concluída, mas o journal não pôde ser limpo."
            // The journal is rewritten at stage "restore", so activation stays blocked until a
            // later restore succeeds.
            preferences.markRecoveryPending("restore", restoredDisplayId)
            _state.value = BranorelCastState.RecoveryPending(
                "restore",
                restoredDisplayId,
                "Restauração 46 → 18 → 0 não confirmada: $error"
            )
            Result.failure(IllegalStateException(error))
        }
    }

    private suspend fun showClusterDashboardAndAwait(
        clusterDisplayId: Int,
        selectedDashboard: ClusterDashboard
    ): Boolean {
        val result = CompletableDeferred<Boolean>()
        // Results arrive on the main looper. Only the first completion of the deferred counts.
        val receiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                // The service reports code 1 once the dashboard overlay is shown.
                result.complete(resultCode == DriveNoiseService.CLUSTER_OVERLAY_RESULT_SHOWN)
            }
        }
        // If the request itself could not be sent, it fails immediately rather than waiting out
        // the timeout.
        if (!requestClusterDashboard(clusterDisplayId, selectedDashboard, receiver)) return false
        return withTimeoutOrNull(OVERLAY_RESULT_TIMEOUT_MILLIS) { result.await() } ?: false
    }

    /**
     * With no receiver, as the dashboard setter uses it, the request is fire-and-forget.
     */
    private fun requestClusterDashboard(
        clusterDisplayId: Int,
        selectedDashboard: ClusterDashboard,
        resultReceiver: ResultReceiver? = null
    ): Boolean = runCatching {
        // Any exception from starting the foreground service is caught, logged and turned into
        // false.
        ContextCompat.startForegroundService(
            app,
            Intent(app, DriveNoiseService::class.java)
                .setAction(DriveNoiseService.ACTION_SHOW_CLUSTER_DASHBOARD)
                .putExtra(DriveNoiseService.EXTRA_CLUSTER_DISPLAY_ID, clusterDisplayId)
                .putExtra(DriveNoiseService.EXTRA_CLUSTER_DASHBOARD_ID, selectedDashboard.id)
                .apply {
                    if (resultReceiver != null) putExtra(DriveNoiseService.EXTRA_CLUSTER_OVERLAY_RESULT, resultReceiver)
                }
        )
        true
    }.onFailure {
        Log.e(TAG, "não foi possível solicitar o overlay da dashboard", it)
    }.getOrDefault(false)

    private suspend fun hideClusterOverlayAndAwait(): Boolean {
        val result = CompletableDeferred<Boolean>()
        // Same pattern as showClusterDashboardAndAwait, but success is result code 3.
        val receiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                // The service reports code 3 once the overlay is removed.
                result.complete(resultCode == DriveNoiseService.CLUSTER_OVERLAY_RESULT_HIDDEN)
            }
        }
        // A request that could not be sent is reported as not removed, which makes restoreUnlocked
        // keep the journal.
        if (!requestClusterOverlayRemoval(receiver)) return false
        return withTimeoutOrNull(OVERLAY_RESULT_TIMEOUT_MILLIS) { result.await() } ?: false
    }

    /**
     * Sends only the hide action; a receiver is attached when the caller needs confirmation.
     */
    private fun requestClusterOverlayRemoval(resultReceiver: ResultReceiver? = null): Boolean =
        runCatching {
            ContextCompat.startForegroundService(
                app,
                Intent(app, DriveNoiseService::class.java)
                    .setAction(DriveNoiseService.ACTION_HIDE_CLUSTER_OVERLAY)
                    .apply {
                        if (resultReceiver != null) {
                            putExtra(DriveNoiseService.EXTRA_CLUSTER_OVERLAY_RESULT, resultReceiver)
                        }
                    }
            )
            true
        }.onFailure {
            Log.e(TAG, "não foi possível solicitar a remoção do overlay", it)
        }.getOrDefault(false)

    /**
     * Sets the Error state and leaves the journal as it is.
     */
    private fun fail(status: ClusterSupportStatus, message: String): Result<Unit> {
        _state.value = BranorelCastState.Error(status, message)
        return Result.failure(IllegalStateException(message))
    }

    /**
     * Called during construction; it mirrors the message the activation guard shows for a pending
     * journal.
     */
    private fun persistedState(): BranorelCastState =
        if (preferences.recoveryPending) {
            BranorelCastState.RecoveryPending(
                preferences.recoveryStage ?: "persisted",
                preferences.recoveryDisplayId,
                "A sessão anterior precisa ser restaurada antes de nova ativação."
            )
        } else BranorelCastState.Idle

    /**
     * If the restore succeeds, the state ends as Error with the original message. Otherwise the
     * RecoveryPending state set by restoreUnlocked stays, and both messages are joined, for
     * example "overlay failed; recovery failed".
     */
    private suspend fun failAfterMutation(status: ClusterSupportStatus, message: String): Result<Unit> {
        val recovery = restoreUnlocked()
        return if (recovery.isSuccess) fail(status, message) else {
            Result.failure(IllegalStateException(
                "$message; ${recovery.exceptionOrNull()?.message ?: "recovery pending"}"
            ))
        }
    }

    /**
     * The state moves to RecoveryPending only after the stage is persisted. False tells the caller
     * to stop before changing anything further.
     */
    private fun markRecoveryPending(stage: String, displayId: Int? = null): Boolean {
        if (!preferences.markRecoveryPending(stage, displayId)) return false
        _state.value = BranorelCastState.RecoveryPending(
            stage,
            displayId,
            "A sessão precisa permanecer recuperável."
        )
        return true
    }

    /**
     * These stage strings are persisted and compared against the stored stage; the restore path
     * writes its own literal "restore".
     */
    companion object {
        private const val TAG = "BRANOREL_CLUSTER"
        const val RECOVERY_STAGE_RCC = "rcc"
        const val RECOVERY_STAGE_OVERLAY = "overlay"
        const val RECOVERY_STAGE_MATERIALIZE = "materialize"
        const val RECOVERY_STAGE_ACTIVE = "active"
        const val DISPLAY_TIMEOUT_MILLIS = 4_000L
        const val OVERLAY_RESULT_TIMEOUT_MILLIS = 12_000L
    }
}
