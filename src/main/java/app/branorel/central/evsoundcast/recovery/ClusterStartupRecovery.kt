/*
 * Decides, at boot or resume, whether to reopen the saved cluster skin, restore the original
 * cluster, or do nothing, and runs the chosen work on a background coroutine. Both launchIfNeeded
 * and reopenChosenSkin read ClusterPreferences fresh and pass them to bootClusterAction, so each
 * entry point checks the decision again on its own. Two atomic flags, shared by all callers, keep
 * at most one reopen job and one restore job running at a time. Each flag is cleared in a finally
 * block, so a later signal can try again once the job ends, whether it succeeded, failed or threw.
 */
package app.branorel.central.evsoundcast.recovery

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat

import app.branorel.central.DriveNoiseService
import app.branorel.central.evsoundcast.core.BranorelCastState
import app.branorel.central.evsoundcast.projection.ClusterPreferences
import app.branorel.central.evsoundcast.projection.BranorelCast

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object ClusterStartupRecovery {
    private const val TAG = "BRANOREL_CLUSTER_RECOVERY"
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later reopen or restore
     * jobs can still start.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * attemptStarted guards restoreOnce and reopenInFlight guards reopenChosenSkin; each is true
     * only while its launched job is running.
     */
    private val attemptStarted = AtomicBoolean(false)
    private val reopenInFlight = AtomicBoolean(false)

    /** Reativa a skin aprovada no boot/resume, incluindo recuperar sessão interrompida. */
    fun launchIfNeeded(context: Context) {
        val appContext = context.applicationContext
        val prefs = ClusterPreferences(appContext)
        val action =
            bootClusterAction(
                autoReopen = prefs.autoReopen,
                hasDashboard = prefs.dashboard != null,
                recoveryPending = prefs.recoveryPending,
                recoveryStage = prefs.recoveryStage,
            )
        when (action) {
            BootClusterAction.ReopenSkin -> reopenChosenSkin(appContext)
            BootClusterAction.RestoreOriginal -> restoreOnce(appContext, prefs)
            BootClusterAction.Nothing -> Unit
        }
    }

    /** Reabre a skin sem competir com uma troca, ativação ou restauração já em andamento. */
    fun reopenChosenSkin(context: Context) {
        val appContext = context.applicationContext
        val prefs = ClusterPreferences(appContext)
        if (bootClusterAction(
                autoReopen = prefs.autoReopen,
                hasDashboard = prefs.dashboard != null,
                recoveryPending = prefs.recoveryPending,
                recoveryStage = prefs.recoveryStage,
            ) != BootClusterAction.ReopenSkin
        ) {
            return
        }
        val state = BranorelCast.get(appContext).state.value
        // Skips the reopen while the cast is in PresentationUnconfirmed or any isBusy state, so it
        // never starts over an activation or restore that is still running.
        if (state is BranorelCastState.PresentationUnconfirmed ||
            state.isBusy()) return
        // Several wake signals may arrive together; only one reopen is scheduled at a time.
        if (!reopenInFlight.compareAndSet(false, true)) return
        scope.launch {
            try {
                reopenActivatedSkin(appContext)
                    .onFailure {
                        Log.w(
                            TAG,
                            "reabertura da skin no painel não confirmada",
                            it,
                        )
                    }
            } finally {
                reopenInFlight.set(false)
            }
        }
    }

    /** Starts the drive noise service and activates the dashboard, resuming an interrupted active session. */
    suspend fun reopenActivatedSkin(context: Context): Result<Unit> {
        val appContext = context.applicationContext
        val prefs = ClusterPreferences(appContext)
        // A failure to start the foreground service is caught and dropped, and the activation
        // below runs either way.
        runCatching {
            ContextCompat.startForegroundService(
                appContext,
                Intent(appContext, DriveNoiseService::class.java)
                    .setAction(DriveNoiseService.ACTION_START),
            )
        }
        val cast = BranorelCast.get(appContext)
        // The dashboard is copied from preferences before activating, so the cast uses the stored
        // choice.
        cast.dashboard = prefs.dashboard
        // Only an interrupted session recorded at stage "active" is resumed; any other state leads
        // to a fresh activate.
        return if (prefs.recoveryPending &&
            prefs.recoveryStage == "active"
        ) {
            cast.reactivateActiveSession()
        } else {
            cast.activate()
        }
    }

    /** Restores ADAS and, when pending, the original cluster without touching the user's auto-reopen choice. */
    suspend fun restoreIfPending(context: Context): Result<Unit> {
        val appContext = context.applicationContext
        val prefs = ClusterPreferences(appContext)
        val cast = BranorelCast.get(appContext)
        cast.dashboard = prefs.dashboard
        // The ADAS restore is attempted every time, whether or not the recovery-pending flag is
        // set.
        val adasResult = cast.restoreAdasIfPending()
        val clusterResult = if (prefs.recoveryPending) {
            cast.restoreOriginalCluster()
        } else {
            Result.success(Unit)
        }
        // An ADAS failure takes precedence over the cluster result: if ADAS fails and the cluster
        // restore succeeds, the caller still gets the ADAS failure; otherwise the cluster result
        // is returned.
        return adasResult.takeIf { it.isFailure } ?: clusterResult
    }

    private fun restoreOnce(context: Context, prefs: ClusterPreferences) {
        // The plain read filters out the common cases cheaply; the compareAndSet below is what
        // ensures only one caller goes on when several race past this check.
        if (!shouldStartRecovery(prefs.recoveryPending, attemptStarted.get())) return
        if (!attemptStarted.compareAndSet(false, true)) return
        scope.launch {
            try {
                restoreIfPending(context)
                    .onFailure {
                        Log.w(
                            TAG,
                            "recuperação automática do cluster não confirmada",
                            it,
                        )
                    }
            } finally {
                // Clearing the flag lets a later launchIfNeeded retry if the recovery is still
                // pending.
                attemptStarted.set(false)
            }
        }
    }

    internal fun shouldStartRecovery(recoveryPending: Boolean, attemptAlreadyStarted: Boolean): Boolean =
        recoveryPending && !attemptAlreadyStarted
}
