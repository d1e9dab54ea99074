/*
 * Runs in-app updates for the whole process: it checks a signed release manifest from the server,
 * publishes the result as a StateFlow of AppUpdateUiState, downloads and verifies the APK, and
 * hands it to the system installer. initialize must run first, because every public entry point
 * returns early while scope, installer, platform or verifier are still null. Checks arrive by
 * three paths: a delayed first check after start, hourly WorkManager runs through backgroundCheck,
 * and checkNow or onHostResume. checkMutex runs them one at a time. Status moves through CHECKING,
 * then AVAILABLE, CURRENT or FAILED, then DOWNLOADING and READY_TO_INSTALL, and checks never
 * disturb the last two.
 */
package app.branorel.central.platform.update

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import app.branorel.central.AppLanguage
import app.branorel.central.AppLanguagePreferences
import app.branorel.central.MainActivity
import app.branorel.central.R
import app.branorel.central.platform.CentralPlatform
import app.branorel.central.platform.platformApiBaseUrl
import app.branorel.central.platform.crypto.TrustedSigningKeys
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object AppUpdateRuntime {
    private const val TAG = "AppUpdateRuntime"

    private const val PREFERENCES_NAME = "branorel_app_updates"
    private const val DISMISSED_RELEASE_ID = "dismissed_release_id"
    private const val NOTIFIED_RELEASE_ID = "notified_release_id"
    private const val NOTIFICATION_CHANNEL = "branorel_app_updates"
    /**
     * A fixed id, so a later update notification replaces the earlier one instead of stacking.
     */
    private const val NOTIFICATION_ID = 4812
    private const val PERIODIC_WORK_NAME = "branorel-app-update-check"
    private const val FOREGROUND_RECHECK_MILLIS = 30_000L
    private const val INITIAL_CHECK_DELAY_MILLIS = 8_000L
    /**
     * Total runs per check, the first included; with 4000 ms between runs, a check that keeps
     * failing stops after two waits.
     */
    private const val CHECK_ATTEMPTS = 3
    private const val CHECK_RETRY_DELAY_MILLIS = 4_000L

    /**
     * Guards started and the one-time setup in initialize; coroutine paths are ordered by
     * checkMutex instead.
     */
    private val lock: Any = Object()
    private val checkMutex = Mutex()
    private var started = false
    private var scope: CoroutineScope? = null
    private var appContext: Context? = null
    private var platform: CentralPlatform? = null
    private var verifier: AppUpdateManifestVerifier? = null
    private var installer: AppUpdateInstaller? = null
    /**
     * elapsedRealtime of the last check that reached the server without throwing; 0 means no
     * success yet.
     */
    private var lastSuccessfulCheckElapsed = 0L
    /**
     * Set when install had to send the user to settings; onHostResume reads it to retry install
     * once permission is granted.
     */
    private var awaitingInstallPermission = false
    /**
     * The APK returned by downloadAndVerify; install uses it only while it still exists as a
     * regular file.
     */
    private var readyFile: File? = null
    private val mutableState = MutableStateFlow(AppUpdateUiState())

    val state: StateFlow<AppUpdateUiState> = mutableState.asStateFlow()

    /**
     * Only the first call schedules hourly work and the delayed first check; later calls return
     * inside the lock. The first check runs with notify = false, so it never posts a notification.
     */
    fun start(context: Context) {
        synchronized(lock) {
            if (started) return
            started = true
            initialize(context)
        }
        schedulePeriodicCheck(context.applicationContext)
        scope?.launch {
            delay(INITIAL_CHECK_DELAY_MILLIS)
            checkInternal(notify = false)
        }
    }

    /**
     * Initializes first, so it works even when start never ran in this process, and suspends until
     * the check and its retries finish. notify = true skips the freshness shortcut and allows a
     * notification.
     */
    suspend fun backgroundCheck(context: Context) {
        initialize(context)
        checkInternal(notify = true)
    }

    /**
     * Fire-and-forget; does nothing until initialize has created the scope.
     */
    fun checkNow(notify: Boolean = false) {
        scope?.launch { checkInternal(notify = notify) }
    }

    /**
     * Returns silently without an initialized runtime or an update in state. Progress, failure and
     * completion are all reported through state, and a successful download goes straight to
     * install.
     */
    fun download() {
        val scope = scope ?: return
        val installer = installer ?: return
        val update = mutableState.value.update ?: return
        scope.launch {
            mutableState.update {
                it.copy(
                    status = AppUpdateStatus.DOWNLOADING,
                    downloadedBytes = 0,
                    totalBytes = update.manifest.sizeBytes,
                    error = null,
                )
            }
            // Any exception from download or verification becomes FAILED with its message, and
            // readyFile keeps its earlier value.
            val downloaded = runCatching {
                installer.downloadAndVerify(update) { bytes ->
                    mutableState.update {
                        it.copy(
                            downloadedBytes = bytes,
                            totalBytes = update.manifest.sizeBytes,
                        )
                    }
                }
            }.getOrElse { error ->
                Log.e(TAG, "Falha ao validar o APK baixado", error)
                mutableState.update {
                    it.copy(
                        status = AppUpdateStatus.FAILED,
                        error = error.message ?: "Update download failed",
                    )
                }
                return@launch
            }
            // Stored before install runs, because install reads readyFile rather than taking the
            // file as an argument.
            readyFile = downloaded
            mutableState.update {
                it.copy(
                    status = AppUpdateStatus.READY_TO_INSTALL,
                    downloadedBytes = update.manifest.sizeBytes,
                    totalBytes = update.manifest.sizeBytes,
                )
            }
            install()
        }
    }

    /**
     * Does nothing without a ready file. If the app may not install packages, it records that it
     * is waiting, opens the settings page, and relies on onHostResume to call install again; a
     * failure to open settings is ignored.
     */
    fun install() {
        val installer = installer ?: return
        val file = readyFile?.takeIf(File::isFile) ?: return
        if (!installer.canInstallPackages()) {
            awaitingInstallPermission = true
            mutableState.update {
                it.copy(
                    status = AppUpdateStatus.READY_TO_INSTALL,
                    dialogVisible = true,
                    needsInstallPermission = true,
                    error = null,
                )
            }
            runCatching { installer.openInstallPermissionSettings() }
            return
        }
        awaitingInstallPermission = false
        // Success only means the installer was launched. The status stays READY_TO_INSTALL either
        // way, and a launch failure appears only as error.
        runCatching { installer.launchInstaller(file) }
            .onSuccess {
                mutableState.update {
                    it.copy(
                        needsInstallPermission = false,
                        error = null,
                    )
                }
            }
            .onFailure { error ->
                mutableState.update {
                    it.copy(
                        status = AppUpdateStatus.READY_TO_INSTALL,
                        needsInstallPermission = false,
                        error = error.message,
                    )
                }
            }
    }

    /**
     * Order matters: a pending install whose permission is now granted takes priority over a new
     * check. Otherwise a check is requested unless a download or install is in progress, and
     * runCheck may still skip it as fresh.
     */
    fun onHostResume(context: Context) {
        initialize(context)
        if (awaitingInstallPermission && installer?.canInstallPackages() == true) {
            install()
            return
        }
        if (mutableState.value.status != AppUpdateStatus.DOWNLOADING &&
            mutableState.value.status != AppUpdateStatus.READY_TO_INSTALL
        ) {
            checkNow(notify = false)
        }
    }

    fun showUpdateDialog() {
        if (mutableState.value.update != null) {
            mutableState.update { it.copy(dialogVisible = true) }
        }
    }

    /**
     * Mandatory updates cannot be dismissed. The persisted release id makes shouldShowDialog hide
     * the dialog for this same release on later checks, while a different release shows it again.
     */
    fun dismiss() {
        val current = mutableState.value
        if (current.update?.effectiveMandatory == true) return
        val releaseId = current.update?.manifest?.releaseId ?: return
        appContext?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putString(DISMISSED_RELEASE_ID, releaseId)
            ?.apply()
        mutableState.update { it.copy(dialogVisible = false) }
    }

    /**
     * Builds the shared objects once and returns the existing scope on later calls. SupervisorJob
     * keeps one failed check or download from cancelling the others, and Dispatchers.IO suits
     * their network and file work.
     */
    private fun initialize(context: Context): CoroutineScope {
        synchronized(lock) {
            scope?.let { return it }
            val applicationContext = context.applicationContext
            val platform = CentralPlatform.create(applicationContext)
            val trustedKeys = TrustedSigningKeys.fromBuildConfig()
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            this.appContext = applicationContext
            this.platform = platform
            verifier = AppUpdateManifestVerifier(
                trustedKeys = trustedKeys.appUpdates,
                expectedApiBaseUrl = platformApiBaseUrl(),
            )
            installer = AppUpdateInstaller(applicationContext, platform.api)
            this.scope = scope
            return scope
        }
    }

    /**
     * Retries by recursion: with CHECK_ATTEMPTS = 3, attempts 0 and 1 may retry and attempt 2 may
     * not, so there are at most three runs. The mutex is released before the delay, so other
     * checks can run in between.
     */
    private suspend fun checkInternal(
        notify: Boolean,
        attempt: Int = 0,
    ) {
        val shouldRetry = checkMutex.withLock {
            runCheck(notify = notify)
        }
        if (shouldRetry && attempt < CHECK_ATTEMPTS - 1) {
            delay(CHECK_RETRY_DELAY_MILLIS)
            checkInternal(notify = notify, attempt = attempt + 1)
        }
    }

    // Returns true when the check failed and should be retried.
    private suspend fun runCheck(notify: Boolean): Boolean {
        // An uninitialized runtime reports no retry.
        val context = appContext ?: return false
        val centralPlatform = platform ?: return false
        val updateVerifier = verifier ?: return false
        val current = mutableState.value.status
        if (current == AppUpdateStatus.DOWNLOADING ||
            current == AppUpdateStatus.READY_TO_INSTALL
        ) {
            return false
        }
        // A non-notifying call within 30 s of a success reuses that result; notifying calls always
        // reach the server.
        if (!notify && isFreshResult(current)) return false

        // While an update is shown, status stays AVAILABLE during the recheck, so the UI keeps
        // offering it.
        if (current != AppUpdateStatus.AVAILABLE) {
            mutableState.update { it.copy(status = AppUpdateStatus.CHECKING, error = null) }
        }
        val verified = try {
            val channel = centralPlatform.api.me().channel ?: "stable"
            val envelope = centralPlatform.api.appUpdateManifest()
            // A missing manifest leaves verified null, which counts as no update rather than an
            // error.
            envelope.manifest?.let { raw ->
                updateVerifier.verify(raw, channel, currentVersionCode(context))
            }
        } catch (error: Throwable) {
            Log.w(TAG, "Falha ao consultar atualização", error)
            mutableState.update {
                it.copy(
                    status = AppUpdateStatus.FAILED,
                    error = error.message ?: "Update check failed",
                )
            }
            return true
        }

        lastSuccessfulCheckElapsed = SystemClock.elapsedRealtime()
        val latest = mutableState.value.status
        if (latest == AppUpdateStatus.DOWNLOADING || latest == AppUpdateStatus.READY_TO_INSTALL) {
            return false
        }
        // Example: with installed version code 41, a manifest with 42 gives AVAILABLE and one with
        // 41 gives CURRENT. The state is replaced whole, which clears old progress and errors.
        if (verified != null && verified.manifest.versionCode > currentVersionCode(context)) {
            val previousReleaseId = mutableState.value.update?.manifest?.releaseId
            mutableState.value = AppUpdateUiState(
                status = AppUpdateStatus.AVAILABLE,
                update = verified,
                dialogVisible = shouldShowDialog(verified),
                totalBytes = verified.manifest.sizeBytes,
            )
            // Compares with the release already in state and the last release notified, so
            // hourly checks do not repeat the notification for the same release.
            val prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            if (notify && previousReleaseId != verified.manifest.releaseId &&
                prefs.getString(NOTIFIED_RELEASE_ID, null) != verified.manifest.releaseId
            ) {
                notifyAvailable(context, verified)
                prefs.edit().putString(NOTIFIED_RELEASE_ID, verified.manifest.releaseId).apply()
            }
        } else {
            mutableState.value = AppUpdateUiState(status = AppUpdateStatus.CURRENT)
        }
        return false
    }

    private fun isFreshResult(status: AppUpdateStatus): Boolean {
        // Only CURRENT and AVAILABLE can be fresh. Example: last success at 100000 ms; at 125000
        // the gap is 25000, under 30000, so fresh; at 131000 it is stale.
        if (status != AppUpdateStatus.CURRENT && status != AppUpdateStatus.AVAILABLE) return false
        return SystemClock.elapsedRealtime() - lastSuccessfulCheckElapsed < FOREGROUND_RECHECK_MILLIS
    }

    @Suppress("DEPRECATION")
    private fun currentVersionCode(context: Context): Long {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return packageInfo.longVersionCode
    }

    private fun shouldShowDialog(update: VerifiedAppUpdate): Boolean {
        if (update.effectiveMandatory) return true
        val dismissed = appContext
            ?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            ?.getString(DISMISSED_RELEASE_ID, null)
        return dismissed != update.manifest.releaseId
    }

    /**
     * UPDATE keeps one named periodic job and replaces its definition on later calls instead of
     * adding another. The job runs only with a network connection.
     */
    private fun schedulePeriodicCheck(context: Context) {
        val request = PeriodicWorkRequestBuilder<AppUpdateWorker>(1, TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    private fun notifyAvailable(context: Context, update: VerifiedAppUpdate) {
        // On Android 13 and later without notification permission, it returns silently; the update
        // still shows in state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val notes = notesFor(context, update)
        val message = context.getString(R.string.update_available_message, update.manifest.versionName)
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Runs for every notification; the platform keeps an existing channel with the same id.
        manager.createNotificationChannel(
            NotificationChannel(
                NOTIFICATION_CHANNEL,
                context.getString(R.string.update_notification_channel),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        val openIntent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated notifications share and refresh
        // one PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(context.getString(R.string.update_available_title))
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$message\n\n$notes"))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Portuguese notes are shown only when the selected language is PT_BR; any other language gets
     * English.
     */
    private fun notesFor(context: Context, update: VerifiedAppUpdate): String =
        if (AppLanguagePreferences.selected(context) == AppLanguage.PT_BR) {
            update.manifest.releaseNotes.ptBr
        } else {
            update.manifest.releaseNotes.en
        }
}
