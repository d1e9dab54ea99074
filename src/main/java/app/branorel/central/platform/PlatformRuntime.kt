/*
 * Runs the process-wide central platform session and maps platform errors for display (API
 * exceptions are reduced to a PlatformErrorCode, and each code resolves to a string resource id).
 *
 * PlatformRuntime is one object: start owns a CentralPlatform and a coroutine scope on the IO
 * dispatcher, and every outcome is published as one PlatformUiState through state, changed only
 * by atomic updates. The public entry points (start, stop, signOut, beginPairing*, dismissPairing,
 * beginPurchase, dismissPurchase, refreshLibrary, beginPackageDownload, cancelPackageDownload)
 * launch the chains below through the helper files beside this one: device authentication and
 * registration (PlatformRuntimeAuthPolling), pairing by QR (RunPairing, RealtimePairingSubscription),
 * purchase by QR (RunPurchase, PollPurchaseRealtimeEvent), the device library and realtime events
 * (DeviceRealtimeSubscription, RefreshLibrary*, RecoverDeviceRealtimeAfterDelay), lease upkeep
 * (LeaseMaintenanceStarter, RunLeaseMaintenance), package download (RunPackageDownload), usage
 * upload (MonitoringSubmitter) and sign-out (SignOutWorker). Job handles, subscriptions and
 * session bookkeeping are read and written under lock; no suspending call is made while it is
 * held. stop tears everything down so start can run again. PlatformRuntime.2.kt holds the same
 * entry points written against another platform model, which the tree does not hold (README).
 */
package app.branorel.central.platform

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.annotation.StringRes
import app.branorel.central.DriveNoiseRuntime
import app.branorel.central.R
import app.branorel.central.monitoring.UsageMonitor
import app.branorel.central.platform.api.ApiException
import app.branorel.central.platform.download.AuthorizeDownloadRequest
import app.branorel.central.platform.download.DownloadStatusCode
import app.branorel.central.platform.install.InstalledPackageRecord
import app.branorel.central.platform.library.DeviceLibraryItem
import app.branorel.central.platform.library.clearFulfilledPurchaseReferences
import app.branorel.central.platform.library.revalidatedDownloadItem
import app.branorel.central.platform.license.IssueLeaseRequest
import app.branorel.central.platform.license.LeaseRenewalPolicy
import app.branorel.central.platform.pairing.CreatePairingSessionRequest
import app.branorel.central.platform.pairing.CreatePurchaseSessionRequest
import app.branorel.central.platform.pairing.PairingPurchaseContinuation
import app.branorel.central.platform.pairing.PairingStatusCode
import app.branorel.central.platform.pairing.PurchaseStatusCode
import app.branorel.central.platform.pairing.pairingQrUrl
import app.branorel.central.platform.pairing.purchaseQrUrl
import app.branorel.central.platform.ws.LibraryChangedEvent
import app.branorel.central.platform.ws.PurchaseStateEvent
import app.branorel.central.platform.ws.RealtimeStatusCode
import app.branorel.central.platform.ws.RealtimeSubscription
import java.security.SecureRandom
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@StringRes
fun PlatformErrorCode.stringResource(): Int = when (this) {
    PlatformErrorCode.AUTHENTICATION_REQUIRED -> R.string.platform_error_authentication_required
    PlatformErrorCode.FORBIDDEN -> R.string.platform_error_forbidden
    PlatformErrorCode.NOT_FOUND -> R.string.platform_error_not_found
    PlatformErrorCode.CONFLICT -> R.string.platform_error_conflict
    PlatformErrorCode.RATE_LIMITED -> R.string.platform_error_rate_limited
    PlatformErrorCode.SERVICE_UNAVAILABLE -> R.string.platform_error_service_unavailable
    PlatformErrorCode.NETWORK -> R.string.platform_error_network
    PlatformErrorCode.CONFIGURATION -> R.string.platform_error_configuration
    PlatformErrorCode.PAIRING_REQUIRED -> R.string.platform_error_pairing_required
    PlatformErrorCode.PURCHASE_FAILED -> R.string.platform_error_purchase_failed
    PlatformErrorCode.UNEXPECTED -> R.string.platform_error_unexpected
}

private fun ApiException.toPlatformError(): PlatformErrorCode = when (this) {
    is ApiException.Network -> PlatformErrorCode.NETWORK
    is ApiException.Configuration, is ApiException.InsecureEndpoint -> PlatformErrorCode.CONFIGURATION
    is ApiException.Http -> when {
        statusCode == 401 -> PlatformErrorCode.AUTHENTICATION_REQUIRED
        statusCode == 403 -> PlatformErrorCode.FORBIDDEN
        statusCode == 404 -> PlatformErrorCode.NOT_FOUND
        statusCode == 409 -> PlatformErrorCode.CONFLICT
        statusCode == 429 -> PlatformErrorCode.RATE_LIMITED
        statusCode >= 500 -> PlatformErrorCode.SERVICE_UNAVAILABLE
        else -> PlatformErrorCode.UNEXPECTED
    }
    else -> PlatformErrorCode.UNEXPECTED
}

/**
 * A single process-wide instance: every caller observes and changes the same session. The fields
 * below belong to whichever start call set platform and scope, and stop resets them together.
 */
object PlatformRuntime {
    private const val AUTH_TAG = "BranoRelAuth"

    /**
     * Guards every `var` below and the id sets; no suspending call or subscription close is made
     * while it is held.
     */
    internal val lock = Any()
    internal val authMutex = Mutex()
    private val leaseMaintenanceMutex = Mutex()
    /**
     * Updated only through `update` or compare-and-set, so each change is computed from the latest
     * value even when several coroutines write at once.
     */
    internal val mutableState = MutableStateFlow(PlatformUiState())
    val state: StateFlow<PlatformUiState> = mutableState.asStateFlow()
    /**
     * Non-null exactly between a successful start and the next stop; entry points read it under
     * lock and return early when it is null.
     */
    private var platform: CentralPlatform? = null
    /**
     * Created in start with a SupervisorJob, so one failing child coroutine does not cancel its
     * siblings. While this is null, no job can be launched.
     */
    internal var scope: CoroutineScope? = null
    internal var pairingJob: Job? = null
    private var purchaseJob: Job? = null
    private var downloadJob: Job? = null
    private var libraryRefreshJob: Job? = null
    internal var leaseMaintenanceJob: Job? = null
    internal var deviceRealtimeRecoveryJob: Job? = null
    private var initializeJob: Job? = null
    private var signOutJob: Job? = null
    private var realtimeSubscription: RealtimeSubscription? = null
    private var deviceRealtimeSubscription: RealtimeSubscription? = null
    /**
     * The value starts at -1 so that the first event, with any sequence of 0 or more, is accepted.
     * startRealtime and closeRealtime both reset it.
     */
    internal var realtimeSequence = -1L
    /**
     * The only session whose realtime events are accepted. It is null when no purchase is being
     * tracked.
     */
    private var activePurchaseSessionId: String? = null
    /**
     * Cleared when a realtime event adopts a session or reports a terminal status, so one pairing
     * request adopts at most one session.
     */
    private var pendingPairingPurchaseProductId: String? = null
    /**
     * Starts at -1 so the first event of a session, with any sequence of 0 or more, passes the
     * ordering check.
     */
    private var purchaseRealtimeSequence = -1L
    internal var lastLibraryEventId: String? = null
    internal var activeDownload: ActiveDownload? = null
    /**
     * Only grows: each beginPackageDownload stamps ActiveDownload with the next value.
     */
    private var downloadGeneration = 0L
    /**
     * isDownloadInvalidated reads this set under the lock, so an activation added here fails the
     * next check of any download that carries it.
     */
    private val revokedActivationIds: MutableSet<String> = mutableSetOf()
    private val unavailablePackageIds = mutableSetOf<String>()
    /**
     * Cryptographically strong source used only for the pairing secret bytes.
     */
    private val random = SecureRandom()
    private val COUNTRY_CODE = Regex("""^[A-Z]{2}$""")
    /**
     * The pattern is anchored and needs one or more base64url characters. A segment with padding
     * '=' or '+' or '/' does not match.
     */
    private val BASE64URL_SEGMENT = Regex("^[A-Za-z0-9_-]+$")
    /**
     * Statuses that end a purchase. A realtime event in one of these states is never adopted as a
     * new pairing session.
     */
    private val TERMINAL_PURCHASE_STATES = setOf(
        PurchaseStatusCode.FULFILLED,
        PurchaseStatusCode.FULFILLMENT_FAILED,
        PurchaseStatusCode.EXPIRED,
        PurchaseStatusCode.CANCELED,
    )

    /**
     * HTTP statuses on lease issue that are treated as final: the package is revoked instead of
     * retried on the next pass.
     */
    private val TERMINAL_LEASE_AUTHORIZATION_STATUSES = setOf(403, 404, 409)

    /**
     * Starts the session once per stop/start cycle; a second call while scope is set returns
     * immediately.
     */
    fun start(context: Context) {
        synchronized(lock) {
            if (scope != null) {
                return
            }
            // Keeps the application context rather than the caller's, so the platform never holds
            // on to an Activity.
            val appContext = context.applicationContext
            val centralPlatform = CentralPlatform.create(appContext)
            val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            val storedState = centralPlatform.offlineState.read()
            platform = centralPlatform
            scope = coroutineScope
            // Sends every usage batch to the platform until stop unbinds it.
            UsageMonitor.bind(MonitoringSubmitter(centralPlatform))
            // A device id already in state wins over the stored one, and a blank stored id becomes
            // null.
            mutableState.update { previous ->
                previous.copy(
                    localProvisioned = storedState.provisioned,
                    deviceId = previous.deviceId ?: storedState.deviceId.takeIf { it.isNotBlank() }
                )
            }
            // Lease upkeep runs from the start, so expired packages are marked even offline.
            leaseMaintenanceJob = coroutineScope.launch {
                LeaseMaintenanceStarter(centralPlatform).invoke(this)
            }
            // Start-up work: authenticate (registering a new device when needed), then the
            // catalog, and for an active device realtime and the library.
            initializeJob = coroutineScope.launch {
                pollAuthenticationThenRefresh(centralPlatform)
            }
        }
    }

    /**
     * Tears down the whole session: cancels every job, closes both subscriptions, cancels the
     * scope and replaces state with a fresh OFFLINE PlatformUiState, which also drops any pairing
     * or purchase progress the UI showed.
     */
    fun stop() {
        // Unbinding happens before lock is taken, so usage batches stop reaching the platform
        // before its owner is released.
        UsageMonitor.bind(null)
        synchronized(lock) {
            pairingJob?.cancel()
            purchaseJob?.cancel()
            downloadJob?.cancel()
            libraryRefreshJob?.cancel()
            leaseMaintenanceJob?.cancel()
            deviceRealtimeRecoveryJob?.cancel()
            initializeJob?.cancel()
            signOutJob?.cancel()
            realtimeSubscription?.close()
            deviceRealtimeSubscription?.close()
            // Cancelling the scope also ends coroutines that have no handle here, such as those
            // launched by refreshLibrary.
            scope?.cancel()
            pairingJob = null
            purchaseJob = null
            downloadJob = null
            libraryRefreshJob = null
            leaseMaintenanceJob = null
            deviceRealtimeRecoveryJob = null
            initializeJob = null
            signOutJob = null
            realtimeSubscription = null
            deviceRealtimeSubscription = null
            realtimeSequence = -1L
            activePurchaseSessionId = null
            pendingPairingPurchaseProductId = null
            purchaseRealtimeSequence = -1L
            lastLibraryEventId = null
            activeDownload = null
            revokedActivationIds.clear()
            unavailablePackageIds.clear()
            // Clearing scope and platform is what lets a later start run again.
            scope = null
            platform = null
            mutableState.value = PlatformUiState(status = PlatformStatusCode.OFFLINE)
        }
    }

    /**
     * Signs out in the background (SignOutWorker): logs out on the server, wipes the local
     * account, calls onLocalDataCleared and authenticates again, which registers a new device.
     */
    fun signOut(context: Context, onLocalDataCleared: () -> Unit = {}) {
        val appContext = context.applicationContext
        synchronized(lock) {
            val centralPlatform = platform ?: return
            val coroutineScope = scope ?: return
            // Only one sign-out runs at a time; repeated taps while it is active are ignored.
            if (signOutJob?.isActive == true) {
                return
            }
            // Stops every account-bound job and subscription but keeps scope alive and leaves
            // signOutJob untouched, so the sign-out coroutine launched next can still run.
            cancelAccountWorkLocked()
            val worker = SignOutWorker(
                Ref.ObjectRef<CentralPlatform>().apply { element = centralPlatform },
                appContext,
                onLocalDataCleared,
                Ref.ObjectRef<CoroutineScope>().apply { element = coroutineScope },
            )
            signOutJob = coroutineScope.launch { worker(this) }
        }
    }

    /**
     * Starts pairing with no purchase to resume afterwards.
     */
    fun beginPairing() {
        launchPairing(purchaseProductId = null)
    }

    /**
     * Must be called while holding lock; cancels account work and resets all session bookkeeping,
     * but unlike stop it keeps platform, scope and signOutJob and leaves state untouched.
     */
    private fun cancelAccountWorkLocked() {
        pairingJob?.cancel()
        purchaseJob?.cancel()
        downloadJob?.cancel()
        libraryRefreshJob?.cancel()
        leaseMaintenanceJob?.cancel()
        deviceRealtimeRecoveryJob?.cancel()
        initializeJob?.cancel()
        realtimeSubscription?.close()
        deviceRealtimeSubscription?.close()
        pairingJob = null
        purchaseJob = null
        downloadJob = null
        libraryRefreshJob = null
        leaseMaintenanceJob = null
        deviceRealtimeRecoveryJob = null
        initializeJob = null
        realtimeSubscription = null
        deviceRealtimeSubscription = null
        realtimeSequence = -1L
        activePurchaseSessionId = null
        pendingPairingPurchaseProductId = null
        purchaseRealtimeSequence = -1L
        lastLibraryEventId = null
        activeDownload = null
        revokedActivationIds.clear()
        unavailablePackageIds.clear()
    }

    /**
     * Starts pairing and remembers productId so checkout can continue once the device is paired.
     */
    fun beginPairingForPurchase(productId: String) {
        launchPairing(purchaseProductId = productId)
    }

    /**
     * Shared body of both pairing entry points; a call made while a pairing job is active returns
     * without changing the remembered product.
     */
    private fun launchPairing(purchaseProductId: String?) {
        synchronized(lock) {
            val centralPlatform = platform ?: return
            val coroutineScope = scope ?: return
            if (pairingJob?.isActive == true) {
                return
            }
            pairingJob?.cancel()
            pendingPairingPurchaseProductId = purchaseProductId
            // Only a purchase-driven pairing clears earlier purchase status and error, so a plain
            // pairing leaves checkout fields as they were.
            if (purchaseProductId != null) {
                mutableState.update {
                    it.copy(
                        purchaseProductId = purchaseProductId,
                        purchaseStatus = null,
                        error = null
                    )
                }
            }
            lateinit var job: Job
            job = coroutineScope.launch {
                try {
                    centralPlatform.runPairing(purchaseProductId)
                } finally {
                    // The shared realtime subscription never outlives the pairing attempt that
                    // still owns it; a newer attempt keeps its own.
                    synchronized(lock) {
                        if (pairingJob === job) {
                            realtimeSubscription?.close()
                            realtimeSubscription = null
                            realtimeSequence = -1L
                            pairingJob = null
                        }
                    }
                }
            }
            pairingJob = job
        }
    }

    /**
     * Closes the pairing screen: cancels pairing and its subscription, and keeps the pending
     * purchase product only when pairing had already completed.
     */
    fun dismissPairing() {
        synchronized(lock) {
            pairingJob?.cancel()
            realtimeSubscription?.close()
            realtimeSubscription = null
            realtimeSequence = -1L
            pairingJob = null
            if (mutableState.value.pairingStatus != PairingStatusCode.COMPLETED) {
                pendingPairingPurchaseProductId = null
            }
        }
        mutableState.update {
            // Pairing counts as completed if its status says so or the device status reads
            // "active"; e.g. a cancelled wait with a known deviceId shows READY, while one without
            // a deviceId keeps the current status.
            val completed = it.pairingStatus == PairingStatusCode.COMPLETED ||
                it.deviceStatus == "active"
            it.copy(
                status = when {
                    completed -> PlatformStatusCode.PAIRING_COMPLETED
                    it.deviceId != null -> PlatformStatusCode.READY
                    else -> it.status
                },
                pairingStatus = if (completed) {
                    PairingStatusCode.COMPLETED
                } else {
                    null
                },
                pairingQrPayload = null,
                pairingExpiresAtMillis = null,
                realtimeStatus = RealtimeStatusCode.DISCONNECTED,
                busy = false,
                error = null
            )
        }
    }

    /**
     * Starts a checkout for productId; a blank id is ignored and any running checkout is cancelled
     * and replaced. A device that is not paired yet is paired first, with the purchase as the
     * pairing's continuation.
     */
    fun beginPurchase(productId: String) {
        if (productId.isBlank()) {
            return
        }
        synchronized(lock) {
            val centralPlatform = platform ?: return
            val coroutineScope = scope ?: return
            purchaseJob?.cancel()
            // Resets session bookkeeping before launching, so state from the cancelled checkout
            // cannot leak into the new one.
            activePurchaseSessionId = null
            pendingPairingPurchaseProductId = null
            purchaseRealtimeSequence = -1L
            lateinit var job: Job
            job = coroutineScope.launch {
                try {
                    centralPlatform.runPurchase(productId)
                } finally {
                    synchronized(lock) {
                        if (purchaseJob === job) purchaseJob = null
                    }
                }
                // A checkout refused for an unpaired device chains into pairing for the same
                // product.
                if (mutableState.value.error == PlatformErrorCode.PAIRING_REQUIRED) {
                    beginPairingForPurchase(productId)
                }
            }
            purchaseJob = job
        }
    }

    /**
     * Closes the checkout screen; a FULFILLED status survives and shows PURCHASE_COMPLETED, and
     * any other purchase status becomes null with top-level READY.
     */
    fun dismissPurchase() {
        synchronized(lock) {
            purchaseJob?.cancel()
            purchaseJob = null
            activePurchaseSessionId = null
        }
        mutableState.update {
            it.copy(
                purchaseStatus = it.purchaseStatus?.takeIf { status ->
                    status == PurchaseStatusCode.FULFILLED
                },
                status = if (it.purchaseStatus == PurchaseStatusCode.FULFILLED) {
                    PlatformStatusCode.PURCHASE_COMPLETED
                } else {
                    PlatformStatusCode.READY
                },
                purchaseQrPayload = null,
                purchaseExpiresAtMillis = null,
                busy = false,
                error = null
            )
        }
    }

    /**
     * Launches a library refresh with the current platform; both are read under lock, but the
     * launched job is not tracked, so only cancelling the scope stops it.
     */
    fun refreshLibrary() {
        val centralPlatform: CentralPlatform
        val coroutineScope: CoroutineScope
        synchronized(lock) {
            centralPlatform = platform ?: return
            coroutineScope = scope ?: return
        }
        coroutineScope.launch {
            centralPlatform.refreshLibraryIfActive()
        }
    }

    /**
     * Downloads and installs a product's package; a blank id is ignored and any running download
     * is cancelled and replaced.
     */
    fun beginPackageDownload(productId: String) {
        if (productId.isBlank()) {
            return
        }
        synchronized(lock) {
            val centralPlatform = platform ?: return
            val coroutineScope = scope ?: return
            downloadJob?.cancel()
            // Each download gets the next generation number, recorded with its product in
            // activeDownload.
            val generation = downloadGeneration + 1L
            downloadGeneration = generation
            activeDownload = ActiveDownload(
                generation = generation,
                productId = productId
            )
            lateinit var job: Job
            job = coroutineScope.launch {
                try {
                    centralPlatform.runPackageDownload(productId, generation)
                } catch (_: DownloadAuthorizationRevokedException) {
                    // The activation was revoked before the download got under way.
                    publishDownloadFailure(productId, PlatformErrorCode.FORBIDDEN)
                } finally {
                    synchronized(lock) {
                        if (downloadJob === job) downloadJob = null
                    }
                }
            }
            downloadJob = job
        }
    }

    fun cancelPackageDownload() {
        // Quick check without the lock, so an idle or finished download is left untouched; the
        // status can still change after this, which the loop below checks again.
        if (
            mutableState.value.downloadStatus !in setOf(
                DownloadStatusCode.AUTHORIZED,
                DownloadStatusCode.DOWNLOADING,
            )
        ) {
            return
        }
        synchronized(lock) {
            downloadJob?.cancel()
            downloadJob = null
            activeDownload = null
        }
        // Retries until a write wins against the latest value; if the status left AUTHORIZED or
        // DOWNLOADING meanwhile, the unchanged value is written back, which ends the loop without
        // a reset.
        while (true) {
            val current = mutableState.value
            val cancelled = if (
                current.downloadStatus in
                    setOf(DownloadStatusCode.AUTHORIZED, DownloadStatusCode.DOWNLOADING)
            ) {
                // For example, a download at 40 of 100 bytes returns to NOT_STARTED with both
                // counters at 0.
                current.copy(
                    downloadStatus = DownloadStatusCode.NOT_STARTED,
                    downloadedBytes = 0,
                    downloadTotalBytes = 0,
                    downloadError = null,
                )
            } else {
                current
            }
            if (mutableState.compareAndSet(current, cancelled)) return
        }
    }

    internal suspend fun ensureAuthenticated(currentPlatform: CentralPlatform): Boolean =
        authMutex.withLock {
            while (true) {
                val current = mutableState.value
                // busy stays true until the success path below, or a published error, clears it.
                if (
                    mutableState.compareAndSet(
                        current,
                        current.copy(
                            status = PlatformStatusCode.LOADING,
                            busy = true,
                            error = null,
                        ),
                    )
                ) {
                    break
                }
            }
            try {
                val principal = currentPlatform.api.me()
                val identity = currentPlatform.hardwareIdentity.read()
                // Only a non-null identity is bound, and only ApiException from binding is
                // swallowed; other exceptions reach the outer handlers.
                if (identity != null) {
                    try {
                        currentPlatform.api.bindHardwareIdentity(identity)
                    } catch (exception: ApiException) {
                        // A failed hardware binding does not fail authentication.
                    }
                }
                while (true) {
                    val current = mutableState.value
                    // This side effect runs again on every retry of the compare-and-set; other
                    // statuses leave offline provisioning alone and keep the current
                    // localProvisioned.
                    when (principal.status) {
                        "active" -> currentPlatform.offlineState.markProvisioned(principal.sub)
                        "unclaimed" -> currentPlatform.offlineState.clearProvisioning()
                    }
                    val nextState = current.copy(
                        status = PlatformStatusCode.READY,
                        deviceId = principal.sub,
                        deviceStatus = principal.status,
                        localProvisioned = when (principal.status) {
                            "active" -> true
                            "unclaimed" -> false
                            else -> current.localProvisioned
                        },
                        busy = false,
                        error = null,
                    )
                    if (mutableState.compareAndSet(current, nextState)) break
                }
                true
            } catch (exception: ApiException.Http) {
                // On 401 the result of registerDevice becomes this call's result; on 403 local
                // provisioning is cleared before the error is shown.
                if (exception.statusCode == 401) {
                    registerDevice(currentPlatform)
                } else if (exception.statusCode == 403) {
                    clearLocalProvisioning(currentPlatform)
                    publishError(exception)
                    false
                } else {
                    publishError(exception)
                    false
                }
            } catch (exception: CancellationException) {
                // Rethrown before the generic handler so a cancelled caller isn't reported as
                // failed.
                throw exception
            } catch (exception: ApiException) {
                Log.e(AUTH_TAG, "Device authentication API failure", exception)
                publishError(exception)
                false
            } catch (exception: Exception) {
                Log.e(AUTH_TAG, "Device authentication failure", exception)
                // Unknown exceptions are logged and shown only as UNEXPECTED.
                publishError(PlatformErrorCode.UNEXPECTED)
                false
            }
        }


    private suspend fun registerDevice(currentPlatform: CentralPlatform): Boolean {
        try {
            val model = Build.MODEL.trim()
            // A blank model falls back to a generic name, and the result is capped at 48
            // characters, so "  Pixel 8 " becomes "Pixel 8".
            val deviceModel = (if (model.isEmpty()) "Android" else model).take(48)
            val challenge = currentPlatform.api.createEnrollmentChallenge("")
            val request = currentPlatform.registrationRequests.create(
                "",
                "BranoRel Central \u2014 $deviceModel".take(80),
                "0.3.2",
                challenge,
            )
            val response = currentPlatform.api.register(request)
            // MutableStateFlow.update retries its lambda if another update races it, so the
            // offline provisioning calls inside can run more than once.
            mutableState.update { state ->
                // Keep the offline provisioning record in line with the server's device status.
                if (response.device.status == "active") {
                    currentPlatform.offlineState.markProvisioned(response.device.id)
                } else if (response.device.status == "unclaimed") {
                    currentPlatform.offlineState.clearProvisioning()
                }
                state.copy(
                    status = PlatformStatusCode.READY,
                    deviceId = response.device.id,
                    deviceStatus = response.device.status,
                    localProvisioned = when (response.device.status) {
                        "active" -> true
                        "unclaimed" -> false
                        else -> state.localProvisioned
                    },
                    busy = false,
                    error = null,
                )
            }
            return true
        } catch (e: ApiException) {
            // HTTP failures log the status, API code and safe message; other API failures log the
            // exception message, or nothing if it is null.
            val detail = if (e is ApiException.Http) {
                "HTTP ${e.statusCode}; code=${e.apiCode}; message=${e.safeMessage}"
            } else {
                e.message ?: ""
            }
            Log.e(AUTH_TAG, "Device registration API failure: $detail", e)
            publishError(e)
            // Returning false tells the caller registration failed after the error was already
            // published.
            return false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(AUTH_TAG, "Device registration failure", e)
            publishError(PlatformErrorCode.UNEXPECTED)
            return false
        }
    }

    suspend fun createAndPollPairing(currentPlatform: CentralPlatform, purchaseProductId: String?) {
        if (!ensureAuthenticated(currentPlatform)) return

        // An active device is treated as already paired, so completion is reported without
        // creating a new session.
        if (mutableState.value.deviceStatus == "active") {
            mutableState.update {
                it.copy(
                    status = PlatformStatusCode.PAIRING_COMPLETED,
                    pairingStatus = PairingStatusCode.COMPLETED,
                    busy = false,
                    error = null,
                )
            }
            return
        }

        // Marks the work as busy and clears any stale error before the network calls.
        mutableState.update { it.copy(busy = true, error = null) }

        // 32 random bytes encode to 43 URL-safe characters with no padding and no line breaks.
        val secretBytes = ByteArray(32)
        random.nextBytes(secretBytes)
        val pairingSecret = try {
            Base64.encodeToString(secretBytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        } finally {
            // Wipe the raw secret once it has been encoded.
            secretBytes.fill(0)
        }

        try {
            // Purchase context is only resolved when a product id is given; if it is absent,
            // requireNotNull throws IllegalArgumentException, which is reported as a configuration
            // error below.
            val context = if (purchaseProductId != null) resolvePurchaseContext(currentPlatform) else null
            val continuation = if (purchaseProductId != null) {
                val purchaseContext = requireNotNull(context)
                PairingPurchaseContinuation(
                    "purchase",
                    purchaseProductId,
                    purchaseContext.country,
                    purchaseContext.termsVersion,
                )
            } else {
                null
            }
            val created = currentPlatform.api.createPairing(CreatePairingSessionRequest(pairingSecret, continuation))
            // Expiry is clamped to at least one second, so 300 gives now plus 300000 ms, and 0 or
            // a negative value gives now plus 1000 ms.
            val expiresAtMillis = System.currentTimeMillis() + created.expiresInSeconds.coerceAtLeast(1) * 1000L
            val qrUrl = pairingQrUrl(platformWebBaseUrl(), created)
            mutableState.update {
                it.copy(
                    status = PlatformStatusCode.PAIRING_PENDING,
                    pairingStatus = PairingStatusCode.PENDING,
                    pairingQrPayload = qrUrl,
                    pairingExpiresAtMillis = expiresAtMillis,
                    busy = false,
                    error = null,
                )
            }
            // Realtime updates start before polling, which suspends here until the computed
            // deadline.
            startRealtime(currentPlatform, created.id)
            pollPairing(currentPlatform, created.id, expiresAtMillis)
        } catch (e: CancellationException) {
            // A dismissed or superseded pairing ends quietly instead of reporting an error.
            throw e
        } catch (e: ApiException) {
            publishError(e)
        } catch (e: IllegalArgumentException) {
            publishError(PlatformErrorCode.CONFIGURATION)
        } catch (e: Exception) {
            publishError(PlatformErrorCode.UNEXPECTED)
        }
    }
    internal suspend fun createAndPollPurchase(currentPlatform: CentralPlatform, productId: String) {
        if (!ensureAuthenticated(currentPlatform)) return
        if (mutableState.value.deviceStatus != "active") {
            publishError(PlatformErrorCode.PAIRING_REQUIRED)
            return
        }
        mutableState.update {
                it.copy(
                    status = PlatformStatusCode.PURCHASE_PENDING, purchaseStatus = null, purchaseQrPayload = null,
                    purchaseExpiresAtMillis = null, purchaseProductId = productId, error = null, busy = true
                )
            }
        // One-time login nonce; the raw bytes are wiped once encoded
        val nonceBytes = ByteArray(32)
        random.nextBytes(nonceBytes)
        val nonce = try {
            Base64.encodeToString(nonceBytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        } finally {
            nonceBytes.fill(0)
        }
        try {
            val context = resolvePurchaseContext(currentPlatform)
            val created = currentPlatform.api.createPurchase(
                CreatePurchaseSessionRequest(
                    productId = productId, nonce = nonce, country = context.country,
                    termsVersion = context.termsVersion
                )
            )
            // A zero or negative lifetime is raised to one second, so expiry is always at least
            // one second ahead; 0 gives now plus 1000 ms.
            val expiresAt = System.currentTimeMillis() + created.expiresInSeconds.coerceAtLeast(1) * 1000L
            val shortLink = purchaseQrUrl(platformWebBaseUrl(), created)
            // Both fields change inside one lock block, so code that also takes lock never sees a
            // new session id paired with the old sequence.
            synchronized(lock) {
                activePurchaseSessionId = created.id
                purchaseRealtimeSequence = -1L
            }
            mutableState.update { state ->
                state.copy(
                    status = PlatformStatusCode.PURCHASE_PENDING, purchaseStatus = PurchaseStatusCode.CREATED,
                    purchaseQrPayload = shortLink, purchaseExpiresAtMillis = expiresAt, purchaseProductId = productId,
                    busy = false
                )
            }
            pollPurchase(currentPlatform, created.id, expiresAt)
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiException) {
            publishError(error)
        } catch (error: IllegalArgumentException) {
            publishError(PlatformErrorCode.CONFIGURATION)
        } catch (error: Exception) {
            publishError(PlatformErrorCode.UNEXPECTED)
        }
    }

    private suspend fun resolvePurchaseContext(currentPlatform: CentralPlatform): PurchaseContext {
        val config = currentPlatform.api.commerceConfig()
        // Entries are trimmed and uppercased before deduplication, so " br " and "BR" become one
        // entry.
        val allowed = config.allowedCountries.map { country -> country.trim().uppercase(Locale.ROOT) }
            .distinct()
        val isGlobal = allowed.contains("*")
        val countries = allowed.filter { country -> COUNTRY_CODE.matches(country) }
        val localCountry = Locale.getDefault().country.uppercase(Locale.ROOT)
        // The device locale wins when it is global or listed, then BR, then the first listed code,
        // then BR for a wildcard-only list. For example, locale DE with ["*","US"] gives DE, and
        // locale DE with ["US","BR"] gives BR.
        val salesCountry = when {
            COUNTRY_CODE.matches(localCountry) && (isGlobal || localCountry in countries) -> localCountry
            "BR" in countries -> "BR"
            countries.isNotEmpty() -> countries.first()
            isGlobal -> "BR"
            else -> throw IllegalArgumentException("No sales country is configured")
        }
        require(config.termsVersion.isNotBlank()) { "Commerce terms version is missing" }
        return PurchaseContext(salesCountry, config.termsVersion)
    }

    /**
     * Loops until the purchase reaches a terminal status, the deadline passes, or a non-network
     * error occurs, and returns in each of those cases. Only network errors keep it looping, with
     * a longer wait each time.
     */
    internal suspend fun pollPurchase(
        currentPlatform: CentralPlatform,
        sessionId: String,
        expiresAtMillis: Long,
    ) {
        // The wait between polls when realtime is not connected. It is reset after every
        // successful status call.
        var backoffMillis = 2_500L
        while (true) {
            // The deadline is checked before each wait, so expiry can be noticed up to one wait
            // interval late.
            if (System.currentTimeMillis() >= expiresAtMillis) {
                publishTerminalPurchase(PurchaseStatusCode.EXPIRED)
                return
            }

            // A connected realtime feed delivers updates itself, so polling only serves as a slow safety net.
            delay(
                if (mutableState.value.deviceRealtimeStatus == RealtimeStatusCode.CONNECTED) {
                    30_000L
                } else {
                    backoffMillis
                },
            )

            try {
                val status = currentPlatform.api.purchaseStatus(sessionId)
                backoffMillis = 2_500L
                when (status.code) {
                    PurchaseStatusCode.FULFILLED -> {
                        // Clearing the session id makes any later realtime events for this session
                        // fail the relevance check.
                        synchronized(lock) { activePurchaseSessionId = null }
                        mutableState.update { current ->
                            current.copy(
                                status = PlatformStatusCode.PURCHASE_COMPLETED,
                                purchaseStatus = status.code,
                                purchaseQrPayload = null,
                                purchaseExpiresAtMillis = null,
                                purchaseProductId = status.productId ?: current.purchaseProductId,
                                purchaseActivationId = status.activationId,
                                busy = false,
                                error = null,
                            )
                        }
                        loadLibrary(currentPlatform)
                        return
                    }

                    PurchaseStatusCode.FULFILLMENT_FAILED -> {
                        publishTerminalPurchase(
                            status.code,
                            error = PlatformErrorCode.PURCHASE_FAILED,
                        )
                        return
                    }

                    PurchaseStatusCode.EXPIRED,
                    PurchaseStatusCode.CANCELED,
                    -> {
                        publishTerminalPurchase(status.code)
                        return
                    }

                    // Polling treats UNKNOWN as an error and stops, whereas the realtime path
                    // ignores an UNKNOWN event.
                    PurchaseStatusCode.UNKNOWN -> {
                        publishError(PlatformErrorCode.UNEXPECTED)
                        return
                    }

                    else -> {
                        // Still in progress, so the loop continues. Unlike the realtime path, this
                        // branch leaves `purchaseActivationId` unchanged.
                        mutableState.update { current ->
                            current.copy(
                                status = PlatformStatusCode.PURCHASE_PENDING,
                                purchaseStatus = status.code,
                                purchaseProductId = status.productId ?: current.purchaseProductId,
                                busy = false,
                                error = null,
                            )
                        }
                    }
                }
            } catch (error: ApiException.Http) {
                when (error.statusCode) {
                    // A missing session is reported as expired rather than as an error.
                    404 -> publishTerminalPurchase(PurchaseStatusCode.EXPIRED)
                    else -> {
                        publishError(error)
                        clearPurchaseQr()
                    }
                }
                return
            } catch (e: ApiException.Network) {
                mutableState.update { current ->
                    current.copy(
                        status = PlatformStatusCode.OFFLINE,
                        busy = false,
                        error = PlatformErrorCode.NETWORK,
                    )
                }
                // Doubles and caps the wait, for example 2500, then 5000, then 10000, then 15000,
                // where 20000 is capped to 15000.
                backoffMillis = (backoffMillis * 2).coerceAtMost(15_000L)
            } catch (e: ApiException) {
                publishError(PlatformErrorCode.UNEXPECTED)
                clearPurchaseQr()
                return
            }
        }
    }

    internal fun startDeviceRealtime(currentPlatform: CentralPlatform) {
        // Closes the previous subscription first, so only one listener ever feeds events into the
        // shared state.
        closeDeviceRealtime()
        try {
            // DeviceRealtimeSubscription mirrors the transport status (which also sets the poll
            // interval in `pollPurchase`: 30 s while CONNECTED) and applies purchase events.
            val subscription = currentPlatform.deviceRealtime.connect(DeviceRealtimeSubscription(currentPlatform))
            synchronized(lock) { deviceRealtimeSubscription = subscription }
        } catch (e: Exception) {
            mutableState.update { current ->
                current.copy(
                    deviceRealtimeStatus = RealtimeStatusCode.FALLING_BACK_TO_POLLING,
                )
            }
        }
    }

    /**
     * Decides under the lock whether the event applies and whether it starts tracking a pairing
     * purchase. The lock is then released before any state is published.
     */
    internal fun applyPurchaseRealtimeEvent(
        currentPlatform: CentralPlatform,
        event: PurchaseStateEvent,
    ) {
        var relevant = false
        var startsFromPairing = false
        synchronized(lock) {
            val pairingProductId = pendingPairingPurchaseProductId
            val activeSessionId = activePurchaseSessionId
            // A purchase started through pairing adopts the first matching non-terminal session.
            if (
                activeSessionId == null &&
                pairingProductId != null &&
                event.status !in TERMINAL_PURCHASE_STATES &&
                (event.productId == null || event.productId == pairingProductId)
            ) {
                // A newly adopted session starts its own sequence count, so the previous session's
                // counter cannot hide its events.
                activePurchaseSessionId = event.sessionId
                purchaseRealtimeSequence = -1L
                pendingPairingPurchaseProductId = null
                startsFromPairing = true
            }
            // Out-of-order or stale events for the active session are ignored.
            if (activePurchaseSessionId == event.sessionId && event.sequence > purchaseRealtimeSequence) {
                purchaseRealtimeSequence = event.sequence
                relevant = true
            }
        }
        if (!relevant) return

        if (startsFromPairing) {
            // If parsing the ISO-8601 timestamp fails, the deadline falls back to ten minutes from
            // now.
            val expiresAt = runCatching { Instant.parse(event.expiresAt).toEpochMilli() }
                .getOrDefault(System.currentTimeMillis() + 600_000L)
            synchronized(lock) {
                // Starts polling as a backup for the adopted session, replacing any earlier job.
                scope?.let { activeScope ->
                    purchaseJob?.cancel()
                    purchaseJob = activeScope.launch {
                        currentPlatform.pollPurchaseRealtimeEvent(event, expiresAt)
                    }
                }
            }
            mutableState.update { current ->
                current.copy(
                    purchaseQrPayload = null,
                    purchaseExpiresAtMillis = expiresAt,
                )
            }
        }

        when (event.status) {
            PurchaseStatusCode.FULFILLED -> {
                // The realtime feed has delivered the outcome, so polling is cancelled and
                // tracking is reset.
                synchronized(lock) {
                    purchaseJob?.cancel()
                    purchaseJob = null
                    activePurchaseSessionId = null
                    pendingPairingPurchaseProductId = null
                }
                mutableState.update { current ->
                    current.copy(
                        status = PlatformStatusCode.PURCHASE_COMPLETED,
                        purchaseStatus = event.status,
                        purchaseQrPayload = null,
                        purchaseExpiresAtMillis = null,
                        purchaseProductId = event.productId ?: current.purchaseProductId,
                        purchaseActivationId = event.activationId,
                        busy = false,
                        error = null,
                    )
                }
                scheduleLibraryRefresh(currentPlatform)
            }

            PurchaseStatusCode.FULFILLMENT_FAILED,
            PurchaseStatusCode.EXPIRED,
            PurchaseStatusCode.CANCELED,
            -> {
                synchronized(lock) {
                    purchaseJob?.cancel()
                    purchaseJob = null
                    activePurchaseSessionId = null
                    pendingPairingPurchaseProductId = null
                }
                // Only FULFILLMENT_FAILED carries an error code. An expired or cancelled purchase
                // is published without one.
                publishTerminalPurchase(
                    event.status,
                    if (event.status == PurchaseStatusCode.FULFILLMENT_FAILED) {
                        PlatformErrorCode.PURCHASE_FAILED
                    } else {
                        null
                    },
                )
            }

            // An UNKNOWN event changes nothing visible, although its sequence number has already
            // been consumed above.
            PurchaseStatusCode.UNKNOWN -> Unit
            else -> {
                mutableState.update { current ->
                    current.copy(
                        status = PlatformStatusCode.PURCHASE_PENDING,
                        purchaseStatus = event.status,
                        purchaseProductId = event.productId ?: current.purchaseProductId,
                        purchaseActivationId = event.activationId ?: current.purchaseActivationId,
                        busy = false,
                        error = null,
                    )
                }
            }
        }
    }

    internal fun recoverDeviceRealtime(currentPlatform: CentralPlatform) {
        // Runs before the active-job check, so the current subscription and its last event id are
        // dropped even when a recovery is already under way.
        closeDeviceRealtime()
        val recoveryScope = synchronized(lock) {
            if (deviceRealtimeRecoveryJob?.isActive == true) return
            scope ?: return
        }
        // Launched outside the lock; the job reference is stored under the lock on the next line.
        val recovery = recoveryScope.launch { currentPlatform.recoverDeviceRealtimeAfterDelay() }
        synchronized(lock) { deviceRealtimeRecoveryJob = recovery }
    }

    // Widens the revoked ids with every library item and installed package sharing one of them,
    // cancels a matching download and drops the revoked entries from the UI state.
    internal fun applyEntitlementRevocation(currentPlatform: CentralPlatform, event: LibraryChangedEvent) {
        // Turned into mutable sets because the loops below widen them in one pass: an event with
        // only activation `a1` finds library item (`a1`, `p7`), which adds `p7`, and registry
        // records for `p7` then add their own activation ids.
        val activationIds = buildSet { event.activationId?.let { add(it) } }.toMutableSet()
        val productIds = buildSet { event.productId?.let { add(it) } }.toMutableSet()
        for (item in mutableState.value.libraryItems.filter {
            it.activationId in activationIds || it.productId in productIds
        }) {
            activationIds += item.activationId
            productIds += item.productId
        }
        for (record in currentPlatform.packageRegistry.records().filter {
            it.activationId in activationIds || it.productId in productIds
        }) {
            activationIds += record.activationId
            productIds += record.productId
        }
        // The check and the cancel happen in one locked block, so the active download cannot be
        // swapped between matching and clearing it.
        val cancelledDownload = synchronized(lock) {
            revokedActivationIds += activationIds
            val shouldCancel = activeDownload?.let {
                it.productId in productIds || it.activationId in activationIds
            } == true
            if (shouldCancel) {
                downloadJob?.cancel()
                downloadJob = null
                activeDownload = null
            }
            shouldCancel
        }
        if (cancelledDownload) {
            // Done outside the lock, and only when a matching download was cancelled.
            currentPlatform.packageDownloader.clearCachedPackages()
        }
        val revokedRecords = currentPlatform.packageRegistry.revokeAuthorizations(activationIds, productIds)
        // Product ids of every revoked record are added so the state filter below also drops
        // library entries tied to them.
        for (record in revokedRecords) {
            productIds += record.productId
        }
        publishPackagesUnavailable(currentPlatform, revokedRecords, requiresValidation = false)
        mutableState.update { state ->
            val purchaseRevoked = state.purchaseProductId in productIds ||
                state.purchaseActivationId in activationIds
            // A download is reset either because its job was cancelled here or because the shown
            // product id is now revoked.
            val downloadRevoked = cancelledDownload || state.downloadProductId in productIds
            state.copy(
                purchaseProductId = if (purchaseRevoked) null else state.purchaseProductId,
                purchaseActivationId = if (purchaseRevoked) null else state.purchaseActivationId,
                libraryItems = state.libraryItems.filter {
                    it.activationId !in activationIds && it.productId !in productIds
                },
                downloadProductId = if (downloadRevoked) null else state.downloadProductId,
                downloadStatus = if (downloadRevoked) DownloadStatusCode.NOT_STARTED else state.downloadStatus,
                downloadedBytes = if (downloadRevoked) 0L else state.downloadedBytes,
                downloadTotalBytes = if (downloadRevoked) 0L else state.downloadTotalBytes,
                downloadError = if (downloadRevoked) null else state.downloadError
            )
        }
    }

    internal fun scheduleLibraryRefresh(currentPlatform: CentralPlatform) {
        val refreshScope = synchronized(lock) {
            // The previous refresh is cancelled even when no scope exists and nothing new is
            // launched.
            libraryRefreshJob?.cancel()
            scope ?: return
        }
        val refresh = refreshScope.launch { currentPlatform.refreshLibraryAfterDelay() }
        synchronized(lock) { libraryRefreshJob = refresh }
    }

    private fun closeDeviceRealtime() {
        // The subscription is taken and the field cleared under the lock, then closed outside it;
        // `lastLibraryEventId` is reset along with it.
        val subscription = synchronized(lock) {
            deviceRealtimeSubscription.also {
                deviceRealtimeSubscription = null
                lastLibraryEventId = null
            }
        }
        subscription?.close()
    }

    internal suspend fun loadLibrary(currentPlatform: CentralPlatform) {
        // On success `applyAuthoritativeLibrary` clears `libraryLoading`; each catch clears it as well,
        // so the flag never stays set.
        mutableState.update { it.copy(libraryLoading = true) }
        try {
            val response = currentPlatform.api.deviceLibrary()
            applyAuthoritativeLibrary(currentPlatform, response.items)
        } catch (exception: ApiException) {
            // API failures are mapped to a platform error; any other exception becomes
            // `UNEXPECTED`.
            mutableState.update { it.copy(libraryLoading = false, error = exception.toPlatformError()) }
        } catch (exception: CancellationException) {
            mutableState.update { it.copy(libraryLoading = false) }
            throw exception
        } catch (_: Exception) {
            mutableState.update {
                it.copy(libraryLoading = false, error = PlatformErrorCode.UNEXPECTED)
            }
        }
    }

    private fun applyAuthoritativeLibrary(
        currentPlatform: CentralPlatform,
        items: List<DeviceLibraryItem>
    ) {
        // Records that the new item list no longer authorizes are published as unavailable before
        // the state changes.
        publishPackagesUnavailable(
            currentPlatform,
            currentPlatform.packageRegistry.reconcileAuthorizations(items),
            requiresValidation = false
        )
        val updateIds = currentPlatform.packageRegistry.availableUpdateProductIds(items)
        synchronized(lock) {
            // A pending pairing purchase is forgotten once its product appears in the library.
            pendingPairingPurchaseProductId
                ?.takeIf { productId -> items.any { it.productId == productId } }
                ?.let { pendingPairingPurchaseProductId = null }
        }
        mutableState.update { state ->
            val purchase = clearFulfilledPurchaseReferences(
                state.purchaseProductId,
                state.purchaseActivationId
            )
            // The download fields are kept only when no download is shown or its product is still
            // in `items`. Example: `downloadProductId` `p3` with no `p3` item gives a null id,
            // `NOT_STARTED`, zero bytes and no error.
            state.copy(
                purchaseProductId = purchase.productId,
                purchaseActivationId = purchase.activationId,
                libraryItems = items,
                libraryLoading = false,
                error = null,
                downloadProductId = state.downloadProductId?.takeIf { productId ->
                    items.any { it.productId == productId }
                },
                downloadStatus = if (state.downloadProductId == null ||
                    items.any { it.productId == state.downloadProductId }
                ) state.downloadStatus else DownloadStatusCode.NOT_STARTED,
                downloadedBytes = if (state.downloadProductId == null ||
                    items.any { it.productId == state.downloadProductId }
                ) state.downloadedBytes else 0L,
                downloadTotalBytes = if (state.downloadProductId == null ||
                    items.any { it.productId == state.downloadProductId }
                ) state.downloadTotalBytes else 0L,
                downloadError = if (state.downloadProductId == null ||
                    items.any { it.productId == state.downloadProductId }
                ) state.downloadError else null,
                availableUpdateProductIds = updateIds
            )
        }
        // Every authoritative snapshot restarts maintenance with a forced first renewal.
        restartLeaseMaintenance(currentPlatform, forceFirstRenewal = true)
    }

    private fun restartLeaseMaintenance(currentPlatform: CentralPlatform, forceFirstRenewal: Boolean) {
        val maintenanceScope = synchronized(lock) {
            leaseMaintenanceJob?.cancel()
            scope ?: return
        }
        val maintenance = maintenanceScope.launch { currentPlatform.runLeaseMaintenance(forceFirstRenewal) }
        synchronized(lock) {
            // If the scope was replaced while the job was being launched, the new job is cancelled
            // instead of being recorded against the old scope.
            if (scope === maintenanceScope) {
                leaseMaintenanceJob = maintenance
            } else {
                maintenance.cancel()
            }
        }
    }


    internal suspend fun leaseMaintenanceLoop(currentPlatform: CentralPlatform, forceFirstRenewal: Boolean) {
        // Only the first pass may force renewal; later passes follow the policy's normal timing.
        var renewAfterDelay = forceFirstRenewal
        while (currentCoroutineContext().isActive) {
            // The mutex stops maintenance passes from overlapping even if this loop is started
            // more than once.
            val wait = leaseMaintenanceMutex.withLock {
                maintainLeases(currentPlatform, renewAfterDelay)
            }
            renewAfterDelay = false
            delay(wait)
        }
    }

    private suspend fun maintainLeases(
        currentPlatform: CentralPlatform,
        isInitialRenewal: Boolean,
    ): Long {
        val now = Instant.now()
        // Library items are keyed by activation id, so each cached record finds its entitlement in
        // one lookup; a record with no matching item is skipped.
        val library = mutableState.value.libraryItems.associateBy { it.activationId }
        val deviceId = mutableState.value.deviceId
        // Renewal is tried only for a known device whose status is "active"; the expiry handling
        // after the loop runs either way.
        val deviceActiveTarget = deviceId != null && mutableState.value.deviceStatus == "active"
        val records = currentPlatform.packageRegistry.records()
        if (deviceActiveTarget) {
        records.forEach { cached ->
            val item = library[cached.activationId] ?: return@forEach
            // A product or licence epoch mismatch means the cached record no longer matches the
            // library, so no lease is requested for it.
            if (item.productId != cached.productId || item.licenseEpoch != cached.licenseEpoch) return@forEach
            if (!LeaseRenewalPolicy.shouldRenew(cached, now, isInitialRenewal)) return@forEach
            try {
                val lease = currentPlatform.api.issueLease(
                    IssueLeaseRequest(
                        activationId = cached.activationId,
                        productVersionId = cached.productVersionId,
                    ),
                )
                requireValidCompactJwsShape(lease.lease)
                // The record returned by verifyAndPersist clears the unavailable mark and bumps
                // the revision only if that package had been marked unavailable.
                publishPackageAvailableAgain(
                    currentPlatform.leaseRenewal.verifyAndPersist(
                        lease.lease,
                        cached,
                        item,
                        requireNotNull(deviceId),
                        32,
                        now,
                    ),
                )
            } catch (exception: ApiException.Http) {
                if (exception.statusCode in TERMINAL_LEASE_AUTHORIZATION_STATUSES) {
                    // A null result publishes nothing; otherwise requiresValidation is false, so
                    // the product is removed from the validation list, not added, and a library
                    // refresh is scheduled.
                    currentPlatform.packageRegistry.revokePackage(cached.packageId, now)?.let { unavailable ->
                        publishPackagesUnavailable(currentPlatform, listOf(unavailable), false)
                        scheduleLibraryRefresh(currentPlatform)
                    }
                }
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so the catch-all below does not swallow a stop request.
                throw exception
            } catch (_: Exception) {
                // Other failures leave the package as it is until the next check.
            }
        }
        }
        val expired = currentPlatform.packageRegistry.expiredRecords(now)
        val newlyExpired = synchronized(lock) {
            // add returns false for ids already in the set, so only unreported records become
            // newlyExpired; a record still expired on the next pass is not published again.
            expired.filter { unavailablePackageIds.add(it.packageId) }
        }
        publishPackagesUnavailable(currentPlatform, newlyExpired)
        currentPlatform.packageRegistry.removeObsoletePackageFiles()
        // The next wait is computed from the records as they stand after revocation and file
        // cleanup.
        return LeaseRenewalPolicy.nextCheckDelayMillis(currentPlatform.packageRegistry.records(), now)
    }

    private fun publishPackagesUnavailable(
        currentPlatform: CentralPlatform,
        records: List<InstalledPackageRecord>,
        requiresValidation: Boolean = true,
    ) {
        // An empty list returns early, so the revision counter is not bumped for no change.
        if (records.isEmpty()) return
        synchronized(lock) {
            records.forEach { unavailablePackageIds.add(it.packageId) }
        }
        DriveNoiseRuntime.invalidateInstalledPackageFiles(
            records.map(currentPlatform.packageRegistry::packageFile),
        )
        // Each publish raises installedPackageRevision by one, for example from 4 to 5, however
        // many records it carries.
        mutableState.update { state ->
            val productIds = records.map(InstalledPackageRecord::productId)
            state.copy(
                installedPackageRevision = state.installedPackageRevision + 1L,
                licenseValidationProductIds = if (requiresValidation) {
                    state.licenseValidationProductIds + productIds
                } else {
                    state.licenseValidationProductIds - productIds.toSet()
                },
            )
        }
    }

    private fun publishPackageAvailableAgain(record: InstalledPackageRecord) {
        val restored = synchronized(lock) {
            // remove returns true only if the id was marked, so renewing a package that was
            // already available changes no state.
            unavailablePackageIds.remove(record.packageId)
        }
        if (restored) {
            DriveNoiseRuntime.refreshAudioAuthorization()
            mutableState.update { state ->
                state.copy(
                    installedPackageRevision = state.installedPackageRevision + 1L,
                    licenseValidationProductIds = state.licenseValidationProductIds - record.productId,
                )
            }
        }
    }

    /**
     * Used only as an internal signal. The handlers below turn it into a FORBIDDEN failure and
     * clear cached packages.
     */
    private class DownloadAuthorizationRevokedException : IllegalStateException(
        "Download authorization was revoked",
    )


    suspend fun downloadEncryptedPackage(
        currentPlatform: CentralPlatform,
        productId: String,
        generation: Long,
    ) {
        if (!ensureAuthenticated(currentPlatform)) return
        if (mutableState.value.deviceStatus != "active") {
            publishDownloadFailure(productId, PlatformErrorCode.PAIRING_REQUIRED)
            return
        }
        // The library is reloaded only when the product is missing. If it is still absent after
        // the reload, the call ends with NOT_FOUND.
        if (mutableState.value.libraryItems.none { it.productId == productId }) {
            loadLibrary(currentPlatform)
        }
        val item = mutableState.value.libraryItems.firstOrNull { it.productId == productId }
        if (item == null) {
            publishDownloadFailure(productId, PlatformErrorCode.NOT_FOUND)
            return
        }
        // This check runs before the try, so its exception reaches the caller instead of the
        // FORBIDDEN handler. A null activeDownload also fails: if activeDownload holds generation
        // 3 and the caller passes 2, or nothing is active, it throws.
        synchronized(lock) {
            val active = activeDownload
            if (active?.generation != generation ||
                item.activationId in revokedActivationIds
            ) {
                throw DownloadAuthorizationRevokedException()
            }
            // Keeps the same generation and records the product and activation ids now bound to
            // it.
            activeDownload = ActiveDownload(generation, productId, item.activationId)
        }
        // Progress restarts at zero, with the total taken from the library's package size, before
        // any network call.
        mutableState.update {
            it.copy(
                downloadProductId = productId,
                downloadStatus = DownloadStatusCode.AUTHORIZED,
                downloadedBytes = 0L,
                downloadTotalBytes = item.publishedPackage.sizeBytes,
                downloadError = null,
            )
        }
        try {
            val authorization = AuthorizeDownloadRequest(
                activationId = item.activationId,
                productVersionId = item.publishedPackage.productVersionId,
            )
            // Only the shape of this first lease is checked. The lease actually passed to the
            // installer is requested again after the download.
            val leaseResponse = currentPlatform.api.issueLease(
                IssueLeaseRequest(
                    activationId = authorization.activationId,
                    productVersionId = authorization.productVersionId,
                ),
            )
            requireValidCompactJwsShape(leaseResponse.lease)
            val packageAuthorization = currentPlatform.api.authorizeDownload(authorization)
            // The server's authorization must match the library's package id, hash, size and
            // version exactly. Any difference becomes an IllegalArgumentException, which the
            // generic handler maps to UNEXPECTED.
            if (packageAuthorization.packageId != item.publishedPackage.packageId ||
                packageAuthorization.packageHash != item.publishedPackage.packageHash ||
                packageAuthorization.sizeBytes != item.publishedPackage.sizeBytes ||
                packageAuthorization.version != item.publishedPackage.contentVersion
            ) {
                throw IllegalArgumentException("Download authorization differs from the device library")
            }
            mutableState.update {
                it.copy(
                    downloadStatus = DownloadStatusCode.DOWNLOADING,
                    downloadTotalBytes = packageAuthorization.sizeBytes,
                    downloadError = null,
                )
            }
            // The status switches to VALIDATING only when downloaded equals total. For example,
            // 500 of 500 bytes shows VALIDATING, while 499 of 500 stays DOWNLOADING.
            val downloadedFile = currentPlatform.packageDownloader.download(packageAuthorization) { downloaded, total ->
                mutableState.update {
                    it.copy(
                        downloadStatus = if (downloaded == total) {
                            DownloadStatusCode.VALIDATING
                        } else {
                            DownloadStatusCode.DOWNLOADING
                        },
                        downloadedBytes = downloaded,
                        downloadTotalBytes = total,
                    )
                }
            }
            // Any failure after the file exists deletes it before rethrowing to the outer
            // handlers. This includes the unpublished-install branch below.
            try {
                // Re-check the entitlement against the current library before installing.
                val latestLibrary = currentPlatform.api.deviceLibrary()
                // The fresh library is applied to state first, so the UI reflects it even if
                // revalidation then rejects the item.
                applyAuthoritativeLibrary(currentPlatform, latestLibrary.items)
                val currentItem = revalidatedDownloadItem(item, latestLibrary.items)
                    ?: throw DownloadAuthorizationRevokedException()
                // Cancellation and invalidation are checked again after each network call, so a
                // revocation that arrives mid-flow stops the work before the lease request and
                // again before installation.
                coroutineContext.ensureActive()
                if (isDownloadInvalidated(generation, currentItem.activationId)) {
                    throw DownloadAuthorizationRevokedException()
                }
                // This lease is issued for the revalidated item, so the installer receives a lease
                // matching the current activation rather than the pre-download one.
                val currentLease = currentPlatform.api.issueLease(
                    IssueLeaseRequest(
                        activationId = currentItem.activationId,
                        productVersionId = currentItem.publishedPackage.productVersionId,
                    ),
                )
                val leaseCompact = currentLease.lease
                requireValidCompactJwsShape(leaseCompact)
                coroutineContext.ensureActive()
                if (isDownloadInvalidated(generation, currentItem.activationId)) {
                    throw DownloadAuthorizationRevokedException()
                }
                // A missing device id throws IllegalArgumentException, which the generic handler
                // maps to UNEXPECTED.
                val installedPackage = currentPlatform.packageInstaller.install(
                    downloadedFile = downloadedFile,
                    item = currentItem,
                    leaseCompact = leaseCompact,
                    deviceId = requireNotNull(mutableState.value.deviceId) { "Authenticated device id is missing" },
                    32,
                )
                var published = false
                // This final check repeats under the lock because revocation can happen during
                // installation. Only a still-current generation with an unrevoked activation
                // publishes READY. The revision counters each rise by one so observers notice the
                // new install.
                synchronized(lock) {
                    val active = activeDownload
                    if (active?.generation == generation &&
                        currentItem.activationId !in revokedActivationIds
                    ) {
                        unavailablePackageIds.remove(installedPackage.packageId)
                        mutableState.update {
                            it.copy(
                                downloadStatus = DownloadStatusCode.READY,
                                downloadedBytes = packageAuthorization.sizeBytes,
                                downloadTotalBytes = packageAuthorization.sizeBytes,
                                downloadError = null,
                                installedPackageRevision = it.installedPackageRevision + 1,
                                completedDownloadRevision = it.completedDownloadRevision + 1,
                                licenseValidationProductIds = it.licenseValidationProductIds - installedPackage.productId,
                                availableUpdateProductIds = it.availableUpdateProductIds - installedPackage.productId,
                            )
                        }
                        published = true
                    }
                }
                // File cleanup runs outside the lock. If the install was not published, the
                // installed package is revoked and the failure is reported as FORBIDDEN.
                if (published) {
                    currentPlatform.packageRegistry.removeObsoletePackageFiles()
                    currentPlatform.packageDownloader.clearCachedPackages()
                } else {
                    currentPlatform.packageRegistry.revokePackage(installedPackage.packageId)
                    throw DownloadAuthorizationRevokedException()
                }
            } catch (throwable: Throwable) {
                downloadedFile.delete()
                throw throwable
            }
            return
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: DownloadAuthorizationRevokedException) {
            currentPlatform.packageDownloader.clearCachedPackages()
            publishDownloadFailure(productId, PlatformErrorCode.FORBIDDEN)
            return
        } catch (throwable: ApiException) {
            // API failures keep their own mapped error code instead of collapsing into UNEXPECTED.
            publishDownloadFailure(productId, throwable.toPlatformError())
        } catch (throwable: Exception) {
            publishDownloadFailure(productId, PlatformErrorCode.UNEXPECTED)
        }
    }

    /**
     * The result is true when no download is active, when a newer download replaced this one, or
     * when its activation was revoked. For example, if the active generation is 5 and the caller
     * holds 4, the result is true.
     */
    private fun isDownloadInvalidated(generation: Long, activationId: String): Boolean = synchronized(lock) {
        val active = activeDownload
        active == null || active.generation != generation || activationId in revokedActivationIds
    }

    // Checks that the value looks like a compact JWS: three non-empty base64url segments
    private fun requireValidCompactJwsShape(value: String) {
        // The bounds are inclusive. A failing require throws IllegalArgumentException with the
        // given message.
        require(value.length in 32..131_072) { "Lease JWS size is invalid" }
        // split keeps empty pieces, so "a..b" gives three segments and is then rejected by the
        // non-empty check, while "a.b.c.d" gives four and fails the size check.
        val segments = value.split('.')
        require(segments.size == 3 && segments.all { it.isNotEmpty() && BASE64URL_SEGMENT.matches(it) }) {
            "Lease JWS shape is invalid"
        }
    }

    /**
     * This sets only the download fields. The overall status, busy and error stay as they were.
     */
    private fun publishDownloadFailure(productId: String, error: PlatformErrorCode) {
        mutableState.update {
            it.copy(
                downloadProductId = productId,
                downloadStatus = DownloadStatusCode.FAILED,
                downloadError = error
            )
        }
    }

    // Polls the pairing session until it ends or expires; backs off on network errors
    // and polls slowly while realtime updates are connected.
    private suspend fun pollPairing(currentPlatform: CentralPlatform, sessionId: String, expiresAt: Long) {
        var delayMillis = 2_500L
        while (true) {
            // Expiry is checked before each wait, so a session that expires during a wait is
            // caught only after the following request returns.
            if (System.currentTimeMillis() >= expiresAt) {
                publishTerminalPairing(PairingStatusCode.EXPIRED)
                return
            }
            // The interval is chosen again on every pass. While realtime is connected, polling
            // drops to every 30 s whatever the current backoff is.
            val interval = if (mutableState.value.realtimeStatus == RealtimeStatusCode.CONNECTED) 30_000L else delayMillis
            delay(interval)
            try {
                val status = currentPlatform.api.pairingStatus(sessionId)
                when (status.code) {
                    PairingStatusCode.COMPLETED -> {
                        // If no deviceId is known yet, offline state is not marked, but the UI
                        // state still reports the device as provisioned.
                        mutableState.value.deviceId?.let { currentPlatform.offlineState.markProvisioned(it) }
                        mutableState.update {
                            it.copy(
                                status = PlatformStatusCode.PAIRING_COMPLETED,
                                pairingStatus = status.code,
                                pairingQrPayload = null,
                                pairingExpiresAtMillis = null,
                                deviceStatus = "active",
                                localProvisioned = true,
                                busy = false,
                                error = null
                            )
                        }
                        // The order matters: the pairing subscription is closed before device
                        // realtime starts, so only one realtime subscription is held at a time.
                        closeRealtime()
                        startDeviceRealtime(currentPlatform)
                        scheduleLibraryRefresh(currentPlatform)
                        return
                    }
                    PairingStatusCode.EXPIRED, PairingStatusCode.CANCELED -> {
                        publishTerminalPairing(status.code)
                        return
                    }
                    PairingStatusCode.UNKNOWN -> {
                        publishError(PlatformErrorCode.UNEXPECTED)
                        return
                    }
                    else -> {
                        mutableState.update {
                            it.copy(
                                status = PlatformStatusCode.PAIRING_PENDING,
                                pairingStatus = status.code,
                                busy = false,
                                error = null
                            )
                        }
                        // Any successful non-terminal response resets the backoff to its base
                        // value.
                        delayMillis = 2_500L
                    }
                }
            } catch (error: ApiException.Http) {
                // A 404 means the server no longer knows the session, so it is reported like a
                // normal expiry and not as an error.
                if (error.statusCode == 404) publishTerminalPairing(PairingStatusCode.EXPIRED) else publishError(error)
                return
            } catch (error: ApiException.Network) {
                // OFFLINE is published only when realtime is not connected, because a live socket
                // can still deliver pairing events.
                if (mutableState.value.realtimeStatus != RealtimeStatusCode.CONNECTED) {
                    mutableState.update {
                        it.copy(status = PlatformStatusCode.OFFLINE, busy = false, error = PlatformErrorCode.NETWORK)
                    }
                }
                // The backoff doubles up to a cap: 2.5 s, then 5 s, then 10 s, then 15 s, and it
                // stays at 15 s.
                delayMillis = minOf(delayMillis * 2, 15_000L)
            } catch (error: ApiException) {
                publishError(PlatformErrorCode.UNEXPECTED)
                return
            }
        }
    }

    private fun startRealtime(currentPlatform: CentralPlatform, sessionId: String) {
        // Any previous subscription is closed first, so events from an older session's listener
        // are no longer delivered here.
        closeRealtime()
        realtimeSequence = -1L
        try {
            // RealtimePairingSubscription drops events of other sessions and any sequence not above
            // the last one seen (<=, so a duplicate is dropped as well as an older one).
            val subscription = currentPlatform.pairingRealtime.subscribe(
                sessionId,
                RealtimePairingSubscription(sessionId, currentPlatform),
            )
            // The subscription is stored only after subscribe returns. If subscribe throws,
            // nothing is stored.
            synchronized(lock) { realtimeSubscription = subscription }
        } catch (e: Exception) {
            // A failed subscribe leaves realtimeStatus non-connected, so pollPairing keeps its
            // short interval.
            mutableState.update { it.copy(realtimeStatus = RealtimeStatusCode.FALLING_BACK_TO_POLLING) }
        }
    }

    internal fun closeRealtime() {
        // The subscription is swapped out under the lock, and close is called after the lock is
        // released.
        val subscription = synchronized(lock) {
            realtimeSubscription.also {
                realtimeSubscription = null
                realtimeSequence = -1L
            }
        }
        subscription?.close()
    }

    /**
     * This returns the state to READY and removes the QR. Pairing completion sets its state
     * directly instead of going through here.
     */
    internal fun publishTerminalPairing(code: PairingStatusCode) {
        closeRealtime()
        mutableState.update {
            it.copy(
                status = PlatformStatusCode.READY,
                pairingStatus = code,
                pairingQrPayload = null,
                pairingExpiresAtMillis = null,
                busy = false,
                error = null
            )
        }
    }

    private fun publishTerminalPurchase(code: PurchaseStatusCode, error: PlatformErrorCode? = null) {
        // The session and pending product are cleared before the state is published, so any
        // observer that sees the terminal status finds no active purchase.
        synchronized(lock) {
            activePurchaseSessionId = null
            pendingPairingPurchaseProductId = null
        }
        mutableState.update {
            it.copy(
                status = PlatformStatusCode.READY,
                purchaseStatus = code,
                purchaseQrPayload = null,
                purchaseExpiresAtMillis = null,
                busy = false,
                error = error
            )
        }
    }

    /**
     * Only the checkout display is removed. purchaseStatus and error are left as they were.
     */
    private fun clearPurchaseQr() {
        mutableState.update {
            it.copy(
                purchaseQrPayload = null,
                purchaseExpiresAtMillis = null,
                busy = false
            )
        }
    }

    private fun publishError(error: ApiException) {
        publishError(error.toPlatformError())
    }

    /**
     * NETWORK sets the status to OFFLINE and every other error sets ERROR, which the pairing dialog
     * offers to retry; both clear busy.
     */
    private fun publishError(error: PlatformErrorCode) {
        mutableState.update {
            it.copy(
                status = if (error == PlatformErrorCode.NETWORK) PlatformStatusCode.OFFLINE else PlatformStatusCode.ERROR,
                busy = false,
                error = error
            )
        }
    }

    private fun clearLocalProvisioning(currentPlatform: CentralPlatform) {
        currentPlatform.offlineState.clearProvisioning()
        mutableState.update { it.copy(localProvisioned = false) }
    }

    /**
     * isDownloadInvalidated compares generation against the active entry, and activationId stays
     * null until it is assigned.
     */
    internal data class ActiveDownload(
        val generation: Long,
        val productId: String,
        val activationId: String? = null
    )


    private data class PurchaseContext(
        val country: String,
        val termsVersion: String
    )
}
