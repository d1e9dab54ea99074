/*
 * Runs as a foreground service that hosts the app's runtimes and turns intent actions into
 * commands: stop, add the location type, show or hide a dashboard overlay on a chosen display, and
 * delayed cluster recovery. Every command except stop first promotes the service to foreground. It
 * then runs its own action, then starts all runtimes again and launches two observer coroutines
 * that are guarded against duplicates. Overlay commands report back through a result receiver. The
 * companion's hasLocationType flag and the current dashboard overlay hold state across commands
 * until onDestroy clears them.
 */
package app.branorel.central

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.os.IBinder
import android.util.Log
import android.view.Display
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.branorel.central.evsoundcast.recovery.ClusterStartupRecovery
import app.branorel.central.evsoundcast.renderer.ClusterDashboardOverlay
import app.branorel.central.monitoring.UsageMonitor
import app.branorel.central.platform.PlatformRuntime
import app.branorel.central.platform.catalog.GarageCatalogRuntime
import app.branorel.central.platform.shouldAttachOverlay
import app.branorel.central.platform.update.AppUpdateRuntime
import app.branorel.central.telemetry.VehicleProfileRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

class DriveNoiseService : Service() {
    /**
     * SupervisorJob keeps a failing child, such as a recovery launch, from cancelling the
     * observers. Main.immediate makes overlay attach and shutdown run on the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * These two jobs are kept so repeated onStartCommand calls can see an observer already running
     * and not start a second one.
     */
    private var connectionJob: Job? = null
    private var overlayAuthJob: Job? = null
    /**
     * Holds the single dashboard overlay currently shown; it is replaced by a successful show and
     * cleared by hide or onDestroy.
     */
    private var clusterDashboardOverlay: ClusterDashboardOverlay? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before the first startForeground posts a notification on
        // CHANNEL_ID, and onCreate runs before any onStartCommand.
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop branch never promotes to foreground and returns START_NOT_STICKY, so the system
        // does not recreate the service; the observer jobs and overlay are torn down later in
        // onDestroy.
        if (intent?.action == ACTION_STOP) {
            GarageCatalogRuntime.stop()
            VehicleProfileRuntime.stop()
            PlatformRuntime.stop()
            DriveNoiseRuntime.stop()
            // stopForeground(STOP_FOREGROUND_REMOVE) remove a notificação
            // persistente. stopSelf sozinho deixaria a notificação de runtime
            // visível no shade mesmo após o serviço parar.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // ACTION_LOCATION_ON re-promove o serviço adicionando o tipo location.
        // Qualquer outra ação mantém o tipo já declarado.
        startForegroundTyped(intent?.action == ACTION_LOCATION_ON)

        // Actions not listed here, such as ACTION_START, ACTION_LOCATION_ON or a null intent after
        // a sticky restart, skip straight to starting the runtimes.
        when (intent?.action) {
            ACTION_SHOW_CLUSTER_DASHBOARD -> {
                // A missing display extra falls back to the default display, and a missing
                // dashboard id becomes an empty string.
                val requestedDisplayId = intent.getIntExtra(EXTRA_CLUSTER_DISPLAY_ID, Display.DEFAULT_DISPLAY)
                val requestedDashboardId = intent.getStringExtra(EXTRA_CLUSTER_DASHBOARD_ID).orEmpty()
                val shown = showClusterDashboard(requestedDisplayId, requestedDashboardId)
                // The result code goes to whatever receiver the helper yields for this intent; a
                // null result means no reply is sent.
                clusterOverlayResultReceiver(intent)?.send(
                    if (shown) CLUSTER_OVERLAY_RESULT_SHOWN else CLUSTER_OVERLAY_RESULT_FAILED,
                    null,
                )
            }
            ACTION_HIDE_CLUSTER_OVERLAY -> {
                hideClusterDashboard()
                clusterOverlayResultReceiver(intent)?.send(CLUSTER_OVERLAY_RESULT_HIDDEN, null)
            }
            // The delay runs inside serviceScope, so onStartCommand returns at once, and a destroy
            // within the 3 s cancels the pending recovery.
            ACTION_REOPEN_CLUSTER -> serviceScope.launch {
                delay(CLUSTER_BOOT_SETTLE_MILLIS)
                ClusterStartupRecovery.reopenActivatedSkin(applicationContext)
            }
            ACTION_RESTORE_CLUSTER -> serviceScope.launch {
                delay(CLUSTER_BOOT_SETTLE_MILLIS)
                ClusterStartupRecovery.restoreIfPending(applicationContext)
            }
        }
        // This runs on every non-stop command, overlay commands included, so each runtime's start
        // is reached once per command.
        VehicleProfileRuntime.start(applicationContext)
        try {
            // Overlay and cluster commands start audio with manageAudioForegroundShare false; all
            // other actions pass true.
            val clusterOverlayCommand = intent?.action == ACTION_SHOW_CLUSTER_DASHBOARD ||
                intent?.action == ACTION_HIDE_CLUSTER_OVERLAY ||
                intent?.action == ACTION_REOPEN_CLUSTER ||
                intent?.action == ACTION_RESTORE_CLUSTER
            DriveNoiseRuntime.start(applicationContext, manageAudioForegroundShare = !clusterOverlayCommand)
        } catch (e: Exception) {
            // An audio start failure is logged and the runtime stopped, and any error from that
            // stop is swallowed, so the remaining runtimes still start.
            Log.e(TAG, "falha ao iniciar o áudio; serviço continuará sem som", e)
            runCatching { DriveNoiseRuntime.stop() }
        }
        AppUpdateRuntime.start(applicationContext)
        PlatformRuntime.start(applicationContext)
        UsageMonitor.start(applicationContext)
        GarageCatalogRuntime.start(applicationContext)
        observeOverlayAuthentication()
        observeCentralConnection()
        // START_STICKY lets the system recreate the service after it is killed, and it then
        // delivers a null intent.
        return START_STICKY
    }

    // Eleva o serviço a foreground com o tipo mediaPlayback. O tipo `location` é
    // incluído de forma cumulativa: uma vez pedido, não é removido até o onDestroy.
    private fun startForegroundTyped(includeLocation: Boolean) {
        // Example: a LOCATION_ON command sets the flag; a later plain start passes false, but
        // withLocation stays true, so the type remains MEDIA_PLAYBACK or LOCATION.
        val withLocation = includeLocation || hasLocationType
        startForeground(
            NOTIFICATION_ID,
            notification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or
                (if (withLocation) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0),
        )
        // The flag is updated only after startForeground returns, so an exception there leaves it
        // unchanged.
        hasLocationType = withLocation
    }

    override fun onDestroy() {
        // The jobs are cancelled before the runtimes stop so the observers do not react to
        // teardown state changes. Cancelling serviceScope also drops any pending recovery delay.
        // DriveNoiseOverlay is shut down directly because its observer no longer runs.
        hasLocationType = false
        overlayAuthJob?.cancel()
        connectionJob?.cancel()
        UsageMonitor.stop()
        serviceScope.cancel()
        hideClusterDashboard()
        GarageCatalogRuntime.stop()
        VehicleProfileRuntime.stop()
        PlatformRuntime.stop()
        DriveNoiseRuntime.stop()
        DriveNoiseOverlay.shutdown()
        super.onDestroy()
    }

    // Adjunta o separa el overlay según shouldAttachOverlay, a partir del
    // aprovisionamiento local y de la autorización de audio.
    private fun observeOverlayAuthentication() {
        // onStartCommand calls this on every command; the isActive check keeps a single collector.
        if (overlayAuthJob?.isActive == true) return
        overlayAuthJob = serviceScope.launch {
            // combine first emits once both flows have a value, and then on each change of either.
            // distinctUntilChanged lets attach or shutdown run only when the decision flips; for
            // example, platform updates that keep the result true cause no call.
            combine(PlatformRuntime.state, DriveNoiseRuntime.audioAuthorization) { platform, audioAuthorization ->
                shouldAttachOverlay(
                    localProvisioned = platform.localProvisioned,
                    audioAuthorized = audioAuthorization,
                )
            }.distinctUntilChanged().collect { attach ->
                if (attach) DriveNoiseOverlay.attach(applicationContext) else DriveNoiseOverlay.shutdown()
            }
        }
    }

    // Registra el evento "central.connected" cuando la plataforma pasa a estar
    // provisionada y con estado "active".
    private fun observeCentralConnection() {
        if (connectionJob?.isActive == true) return
        connectionJob = serviceScope.launch {
            // This works as an edge detector: the sequence false, true, true, false, true logs the
            // event twice, once on each rise to connected.
            var wasConnected = false
            PlatformRuntime.state.collect { platform ->
                val connected = platform.localProvisioned && platform.deviceStatus == "active"
                if (connected && !wasConnected) UsageMonitor.event("central.connected")
                wasConnected = connected
            }
        }
    }

    private fun showClusterDashboard(displayId: Int, dashboardId: String): Boolean {
        // getDisplay returns null for an unknown id, and the method then reports failure without
        // touching the current overlay.
        val targetDisplay = getSystemService(DisplayManager::class.java)?.getDisplay(displayId)
        if (targetDisplay == null) {
            Log.e(TAG, "display do overlay indisponível: $displayId")
            return false
        }
        // The new overlay is shown before the old one is removed. A failed show therefore leaves
        // the previous overlay on screen and the field unchanged, and a success leaves exactly one
        // overlay.
        val overlay = ClusterDashboardOverlay(this, targetDisplay, dashboardId)
        if (!overlay.show()) {
            Log.e(TAG, "serviço não conseguiu criar overlay no display $displayId")
            return false
        }
        val previous = clusterDashboardOverlay
        clusterDashboardOverlay = overlay
        previous?.remove()
        Log.i(TAG, "dashboard $dashboardId criada no overlay do display $displayId")
        return true
    }

    private fun hideClusterDashboard() {
        // This does nothing when no overlay is shown, so onDestroy can call it unconditionally.
        clusterDashboardOverlay?.remove()
        clusterDashboardOverlay = null
    }

    private fun createChannel() {
        // The channel name comes from the context returned by AppLanguagePreferences.wrap rather
        // than from the service's own resources.
        val localizedContext = AppLanguagePreferences.wrap(this)
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, localizedContext.getString(R.string.service_notification_channel), NotificationManager.IMPORTANCE_LOW),
        )
    }

    private fun notification(): Notification {
        // Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE. Request codes 0 and 1 keep
        // the activity and service intents distinct.
        val pendingFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val localizedContext = AppLanguagePreferences.wrap(this)
        // The notification is rebuilt on every startForegroundTyped call, so its strings are read
        // again each time.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(localizedContext.getString(R.string.service_notification_title))
            .setContentText(localizedContext.getString(R.string.service_notification_text))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), pendingFlags))
            .addAction(
                android.R.drawable.ic_media_pause,
                localizedContext.getString(R.string.service_notification_stop),
                PendingIntent.getService(this, 1, Intent(this, DriveNoiseService::class.java).setAction(ACTION_STOP), pendingFlags),
            )
            .build()
    }

    /**
     * The service only supports being started and cannot be bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "DriveNoiseService"
        private const val CHANNEL_ID = "drivenoise_runtime"
        private const val NOTIFICATION_ID = 1801
        /**
         * This is the wait applied before both cluster recovery actions.
         */
        private const val CLUSTER_BOOT_SETTLE_MILLIS = 3_000L
        const val ACTION_START = "app.branorel.central.START"
        const val ACTION_STOP = "app.branorel.central.STOP"
        const val ACTION_SHOW_CLUSTER_DASHBOARD = "app.branorel.central.SHOW_CLUSTER_DASHBOARD"
        const val ACTION_HIDE_CLUSTER_OVERLAY = "app.branorel.central.HIDE_CLUSTER_OVERLAY"
        const val ACTION_REOPEN_CLUSTER = "app.branorel.central.REOPEN_CLUSTER"
        const val ACTION_RESTORE_CLUSTER = "app.branorel.central.RESTORE_CLUSTER"
        const val ACTION_LOCATION_ON = "app.branorel.central.LOCATION_ON"
        const val EXTRA_CLUSTER_DISPLAY_ID = "cluster_display_id"
        const val EXTRA_CLUSTER_DASHBOARD_ID = "cluster_dashboard_id"
        const val EXTRA_CLUSTER_OVERLAY_RESULT = "cluster_overlay_result"
        /**
         * These are the result codes sent to the overlay result receiver for show success, show
         * failure and hide.
         */
        const val CLUSTER_OVERLAY_RESULT_SHOWN = 1
        const val CLUSTER_OVERLAY_RESULT_FAILED = 2
        const val CLUSTER_OVERLAY_RESULT_HIDDEN = 3

        // Vira true após startForeground com o tipo location e volta a false
        // no onDestroy.
        @Volatile
        var hasLocationType: Boolean = false
            private set

        // Pede ao serviço que se re-promova em foreground incluindo o tipo `location`.
        fun promoteLocation(context: Context) {
            // startForegroundService requires startForeground to be called soon after;
            // onStartCommand does this through startForegroundTyped before handling the action.
            ContextCompat.startForegroundService(
                context,
                Intent(context, DriveNoiseService::class.java).setAction(ACTION_LOCATION_ON),
            )
        }
    }
}
