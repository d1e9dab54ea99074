/*
 * Runs the process-wide central platform session: one started instance owns a CentralPlatform, a
 * coroutine scope on the IO dispatcher, and the job handles for pairing, checkout, package
 * download, library refresh, lease upkeep and sign-out. Every outcome is published as a
 * PlatformUiState through state. start must run first; every other entry point returns without
 * effect while platform or scope is null, and stop tears everything down so start can run again.
 * Public calls take lock to swap job handles and session bookkeeping, then launch coroutines that
 * report progress by atomically updating mutableState. Pairing and checkout share
 * realtimeSubscription and realtimeSequence, and a checkout that finishes on an unpaired device
 * chains into pairing for the same product.
 */
package app.branorel.central.platform

import android.content.Context
import app.branorel.central.monitoring.UsageMonitor
import app.branorel.central.platform.pairing.PairingStatusCode
import app.branorel.central.platform.pairing.PurchaseStatusCode
import app.branorel.central.platform.ws.RealtimeStatusCode
import app.branorel.central.platform.ws.RealtimeSubscription
import java.io.IOException
import java.security.SecureRandom
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Singleton holder for the session; all mutable fields below belong to whichever start call set
 * platform and scope, and are reset together by stop or cancelAccountWorkLocked.
 */
object PlatformRuntime {
    /**
     * Upper bound of 15 seconds for a retry wait.
     */
    private const val MAX_RETRY_DELAY_MILLIS = 15_000L

    /**
     * Fixed polling period of 2.5 seconds.
     */
    private const val POLL_INTERVAL_MILLIS = 2_500L

    /**
     * Authentication recovery waits start at 5 seconds and are capped by the maximum below at 60
     * seconds.
     */
    private const val INITIAL_AUTH_RECOVERY_INTERVAL_MS = 5_000L

    private const val MAXIMUM_AUTH_RECOVERY_INTERVAL_MS = 60_000L

    /**
     * Ten minutes (10 × 60 × 1000 = 600000 ms); beginPurchase uses it as the checkout deadline
     * when the server's expiresAt text cannot be parsed as an Instant.
     */
    private const val PURCHASE_FALLBACK_TTL_MILLIS = 10 * 60 * 1_000L

    /**
     * Window of 150 ms for grouping library events.
     */
    private const val LIBRARY_EVENT_DEBOUNCE_MILLIS = 150L

    /**
     * Thirty-second period for the realtime watchdog.
     */
    private const val REALTIME_WATCHDOG_POLL_MILLIS = 30_000L

    /**
     * Length cap of 128 × 1024 = 131072 characters for a lease JWS.
     */
    private const val MAXIMUM_LEASE_JWS_LENGTH = 128 * 1024

    /**
     * Nonce size of 32 bytes, drawn from random below.
     */
    private const val NONCE_BYTES = 32

    private const val DEFAULT_COUNTRY = "BR"

    /**
     * Matches exactly two uppercase ASCII letters, so "br" or "BRA" fail.
     */
    private val COUNTRY_CODE = Regex("^[A-Z]{2}$")

    /**
     * Matches one or more characters of the base64url alphabet with no padding, so a segment
     * containing "=" or "." fails.
     */
    private val BASE64URL_SEGMENT = Regex("^[A-Za-z0-9_-]+$")

    /**
     * Purchase statuses grouped as terminal; lookups are plain set membership.
     */
    private val TERMINAL_PURCHASE_STATES = setOf(
        PurchaseStatusCode.FULFILLED,
        PurchaseStatusCode.FULFILLMENT_FAILED,
        PurchaseStatusCode.EXPIRED,
        PurchaseStatusCode.CANCELED
    )

    /**
     * HTTP status codes grouped as terminal for lease authorization.
     */
    private val TERMINAL_LEASE_AUTHORIZATION_STATUSES = setOf(403, 404, 409)

    /**
     * Monitor for the job handles, subscriptions and session bookkeeping below; mutableState does
     * not need it because update is atomic on its own.
     */
    private val lock = Any()

    private val authMutex = Mutex()

    private val leaseMaintenanceMutex = Mutex()

    /**
     * Non-null exactly between a successful start and the next stop; entry points read it under
     * lock and return early when it is null.
     */
    private var platform: CentralPlatform? = null

    /**
     * Created in start with a SupervisorJob, so one failing child coroutine does not cancel its
     * siblings; cancelled and cleared only in stop.
     */
    private var scope: CoroutineScope? = null

    /**
     * At most one pairing coroutine; launchPairing refuses to start another while this one is
     * active, and the job clears the handle itself in its finally block.
     */
    private var pairingJob: Job? = null

    private var purchaseJob: Job? = null

    /**
     * Handle of the single download coroutine; beginPackageDownload cancels the previous one
     * before launching a new one.
     */
    private var downloadJob: Job? = null

    private var libraryRefreshJob: Job? = null

    private var leaseMaintenanceJob: Job? = null

    private var deviceRealtimeRecoveryJob: Job? = null

    private var initializeJob: Job? = null

    private var signOutJob: Job? = null

    /**
     * Realtime subscription shared by pairing and checkout; both coroutines close it and reset
     * realtimeSequence in their finally blocks.
     */
    private var realtimeSubscription: RealtimeSubscription? = null

    private var deviceRealtimeSubscription: RealtimeSubscription? = null

    /**
     * -1 means no realtime event has been sequenced yet; every reset path writes -1 back.
     */
    private var realtimeSequence = -1L

    private var activePurchaseSessionId: String? = null

    /**
     * Product to buy once pairing succeeds; a KeyInvalidationException during pairing reads it to
     * fall back to a direct checkout.
     */
    private var pendingPairingPurchaseProductId: String? = null

    /**
     * Realtime sequence for the checkout session, reset to -1 whenever a checkout starts, gets its
     * session id or ends.
     */
    private var purchaseRealtimeSequence = -1L

    private var lastLibraryEventId: String? = null

    private var activeDownload: ActiveDownload? = null

    /**
     * Counter that only grows: each beginPackageDownload stamps ActiveDownload with the next value
     * (first call 1, second 2), and neither stop nor cancelAccountWorkLocked resets it.
     */
    private var downloadGeneration = 0L

    private val revokedActivationIds = mutableSetOf<String>()

    /**
     * Products whose version the server reported unavailable; a download that later finds an
     * already verified copy removes its entry.
     */
    private val unavailablePackageIds = mutableSetOf<String>()

    private val random = SecureRandom()

    /**
     * Single source of truth for the UI; writers use update so concurrent coroutines each apply
     * their copy to the latest value.
     */
    private val mutableState = MutableStateFlow(PlatformUiState())

    /**
     * Read-only view of mutableState for observers.
     */
    val state: StateFlow<PlatformUiState> = mutableState.asStateFlow()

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
            val authenticationAvailable = centralPlatform.tokenStore.read() != null
            // Holding a token while the stored flag says unprovisioned is reconciled by marking
            // the device provisioned before any job runs.
            if (!storedState.provisioned && authenticationAvailable) {
                centralPlatform.offlineState.markProvisioned("")
            }
            platform = centralPlatform
            scope = coroutineScope
            // Forwards every usage event to the platform's recorder until stop unbinds it.
            UsageMonitor.bind { event ->
                centralPlatform.usageRecorder.record(event)
            }
            // The UI counts as provisioned if either the stored flag or a token says so; a device
            // id already in state wins over the stored one, and a blank stored id becomes null.
            mutableState.update { previous ->
                previous.copy(
                    provisioned = storedState.provisioned || authenticationAvailable,
                    deviceId = previous.deviceId ?: storedState.deviceId.takeIf { it.isNotBlank() }
                )
            }
            // Lease upkeep loop: sleep for the delay renewDelayMillis computes, ask the usage
            // recorder to flush, then run maintainLease, until the scope is cancelled.
            leaseMaintenanceJob = coroutineScope.launch {
                while (isActive) {
                    delay(renewDelayMillis(centralPlatform))
                    try {
                        centralPlatform.usageRecorder.requestFlush()
                        maintainLease(centralPlatform)
                    } catch (error: Throwable) {
                        // Cancellation must propagate so stop or sign-out can end the loop; every
                        // other error is swallowed and the next cycle runs after the next delay.
                        if (error is CancellationException) {
                            throw error
                        }
                        // A failed cycle does not end the maintenance loop.
                    }
                }
            }
            // Start-up work: preload sounds, then restore the persisted session; any
            // non-cancellation failure shows OFFLINE with NETWORK_ERROR and hands off to
            // scheduleInitialSessionRecovery.
            initializeJob = coroutineScope.launch {
                try {
                    centralPlatform.preloadSounds()
                    initializePersistedSession(centralPlatform)
                } catch (error: Throwable) {
                    if (error is CancellationException) throw error
                    mutableState.update {
                        it.copy(status = PlatformStatusCode.OFFLINE, errorCode = PlatformErrorCode.NETWORK_ERROR)
                    }
                    scheduleInitialSessionRecovery(centralPlatform)
                }
            }
        }
    }

    /**
     * Tears down the whole session: cancels every job, closes both subscriptions, cancels the
     * scope and replaces state with a fresh OFFLINE PlatformUiState, which also drops any pairing
     * or purchase progress the UI showed.
     */
    fun stop() {
        // Unbinding happens before lock is taken, so usage events stop reaching the recorder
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
     * Signs out in the background: revokes the device through the platform, then wipes local user
     * data, and finally replaces state with a sign-out outcome.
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
            signOutJob = coroutineScope.launch {
                // Any failure of the platform sign-out becomes a summary with localDataCleared
                // false and NO_PAIRED_DEVICE, which leads to LOCAL_CLEANUP_FAILED below.
                val summary = runCatching { centralPlatform.signOut() }.getOrElse {
                    SignOutSummary(
                        revocationStatus = RevocationStatus.NO_PAIRED_DEVICE,
                        localDataCleared = false
                    )
                }
                val cleared = withContext(Dispatchers.IO) {
                    // The && chain short-circuits: the first store that reports false skips the
                    // remaining clears, and cleared is true only if the platform and all six
                    // stores succeeded.
                    summary.localDataCleared &&
                        centralPlatform.telemetryDatabase.clearUserOwnedDataImmediately() &&
                        centralPlatform.settings.clearSync() &&
                        centralPlatform.offlineState.clear() &&
                        centralPlatform.leases.clearUserDataImmediately() &&
                        centralPlatform.android.offlineSounds.clearUserOwnedDataImmediately() &&
                        centralPlatform.eula.clearSync()
                }
                // These three outcomes mean the server has not yet confirmed revocation, so the
                // device must still count as provisioned.
                val deferredRevocationPending =
                    summary.revocationStatus == RevocationStatus.SERVER_NOTIFICATION_FAILED ||
                        summary.revocationStatus ==
                            RevocationStatus.REMOTE_REVOCATION_DEFERRED ||
                        summary.revocationStatus == RevocationStatus.LOCAL_ONLY
                // The caller's callback runs only after a full local wipe with revocation settled;
                // for example LOCAL_ONLY with everything cleared skips it.
                if (cleared && !deferredRevocationPending) {
                    onLocalDataCleared()
                }
                // Replaces the whole state, discarding device id, pairing and purchase fields;
                // provisioned stays true when cleanup failed or revocation is pending.
                mutableState.value = PlatformUiState(
                    status = when {
                        // Branch order matters: a failed local wipe is reported ahead of any
                        // revocation outcome.
                        !cleared -> PlatformStatusCode.LOCAL_CLEANUP_FAILED
                        summary.revocationStatus == RevocationStatus.SERVER_NOTIFICATION_FAILED ->
                            PlatformStatusCode.SIGN_OUT_REVOCATION_PENDING_OFFLINE
                        summary.revocationStatus == RevocationStatus.REMOTE_REVOCATION_DEFERRED ->
                            PlatformStatusCode.SIGN_OUT_REVOCATION_PENDING_PROVISIONING
                        summary.revocationStatus == RevocationStatus.LOCAL_ONLY ->
                            PlatformStatusCode.SIGN_OUT_LOCAL_ONLY
                        else -> PlatformStatusCode.SIGNED_OUT
                    },
                    provisioned = !cleared || deferredRevocationPending
                )
            }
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
                        pendingPurchaseProductId = purchaseProductId,
                        purchaseStatus = null,
                        purchaseErrorCode = null
                    )
                }
            }
            pairingJob = coroutineScope.launch {
                try {
                    // Without a network the attempt fails at once with OFFLINE and NETWORK_ERROR,
                    // before any request is made.
                    if (!centralPlatform.android.network.isConnected) {
                        mutableState.update {
                            it.copy(
                                status = PlatformStatusCode.OFFLINE,
                                pairingStatus = PairingStatusCode.FAILED,
                                errorCode = PlatformErrorCode.NETWORK_ERROR
                            )
                        }
                        return@launch
                    }
                    val metadata = centralPlatform.leases.read()
                    val alreadyProvisioned = metadata != null ||
                        centralPlatform.offlineState.read().provisioned
                    // A device that already has a lease or the provisioned flag, and also holds a
                    // token, is reported as paired with its lease key id and expiry, and no new
                    // pairing session is created.
                    if (alreadyProvisioned && centralPlatform.tokenStore.read() != null) {
                        mutableState.update {
                            it.copy(
                                status = PlatformStatusCode.CHECKING,
                                provisioned = true,
                                publicKid = metadata?.publicKid,
                                offlineLeaseExpiresAt = metadata?.expiresAt,
                                pairingStatus = PairingStatusCode.COMPLETED,
                                errorCode = null
                            )
                        }
                        return@launch
                    }
                    // Creates the server pairing session through authenticatedBootstraps.
                    val response = centralPlatform.authenticatedBootstraps {
                        centralPlatform.api.createPairingSession()
                    }
                    // Builds the deep link shown as a QR code; session, challenge and signature
                    // pass through encode while timeout_ms is appended as a bare number.
                    val qrPayload = buildString {
                        append("branorel-central://pair?session=")
                        append(encode(response.pairingSessionId))
                        append("&challenge=")
                        append(encode(response.challenge))
                        append("&signature=")
                        append(encode(response.signature))
                        append("&timeout_ms=")
                        append(response.timeoutMs)
                    }
                    mutableState.update {
                        it.copy(
                            status = PlatformStatusCode.PAIRING_AWAITING_APP,
                            pairingStatus = PairingStatusCode.WAITING,
                            pairingQrPayload = qrPayload,
                            pairingExpiresAt = response.expiresAt,
                            errorCode = null
                        )
                    }
                    // Deadline for the pairing transport: the parsed expiresAt, or now plus
                    // timeoutMs when parsing fails, e.g. timeoutMs 120000 gives a deadline two
                    // minutes from now.
                    val expiresAt = runCatching { Instant.parse(response.expiresAt).toEpochMilli() }
                        .getOrDefault(System.currentTimeMillis() + response.timeoutMs)
                    runPairingTransport(
                        centralPlatform = centralPlatform,
                        pairingSessionId = response.pairingSessionId,
                        expiresAtMillis = expiresAt,
                        purchaseProductId = purchaseProductId
                    )
                } catch (_: CancellationException) {
                    // Rethrows cancellation with its own message so the coroutine still ends as
                    // cancelled rather than falling into the handlers below.
                    throw CancellationException("Pairing cancelled")
                } catch (error: KeyInvalidationException) {
                    // When pairing is refused with KeyInvalidationException but a purchase was
                    // waiting, beginPurchase runs for that product instead; beginPurchase clears
                    // pendingPairingPurchaseProductId and replaces any running checkout.
                    val pendingPurchaseProductId = purchaseProductId
                        ?: pendingPairingPurchaseProductId
                    if (pendingPurchaseProductId != null) {
                        beginPurchase(pendingPurchaseProductId)
                    } else {
                        // With no purchase to fall back to, the device is shown BLOCKED and no
                        // longer provisioned, carrying the exception's error code.
                        mutableState.update {
                            it.copy(
                                status = PlatformStatusCode.BLOCKED,
                                pairingStatus = PairingStatusCode.FAILED,
                                errorCode = error.errorCode,
                                provisioned = false
                            )
                        }
                    }
                } catch (error: ApiException) {
                    // PAIRING_TIMEOUT maps to the expired statuses; any other API error maps to
                    // FAILED with its code kept.
                    mutableState.update {
                        it.copy(
                            status = if (error.errorCode == PlatformErrorCode.PAIRING_TIMEOUT) {
                                PlatformStatusCode.PAIRING_EXPIRED
                            } else {
                                PlatformStatusCode.FAILED
                            },
                            pairingStatus = if (error.errorCode == PlatformErrorCode.PAIRING_TIMEOUT) {
                                PairingStatusCode.EXPIRED
                            } else {
                                PairingStatusCode.FAILED
                            },
                            errorCode = error.errorCode
                        )
                    }
                } catch (_: Exception) {
                    // Any other exception is reported as a network failure.
                    mutableState.update {
                        it.copy(
                            status = PlatformStatusCode.FAILED,
                            pairingStatus = PairingStatusCode.FAILED,
                            errorCode = PlatformErrorCode.NETWORK_ERROR
                        )
                    }
                } finally {
                    // Runs on every exit path, so the shared realtime subscription and its
                    // sequence never outlive the pairing attempt.
                    realtimeSubscription?.close()
                    realtimeSubscription = null
                    realtimeSequence = -1L
                    // Clears the handle under lock so launchPairing sees no pairing job
                    // afterwards.
                    synchronized(lock) {
                        pairingJob = null
                    }
                }
            }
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
                pairingExpiresAt = null,
                realtimeStatus = RealtimeStatusCode.DISCONNECTED,
                realtimeFallbackActive = false,
                errorCode = null
            )
        }
    }

    /**
     * Starts a checkout for productId; a blank id is ignored and any running checkout is cancelled
     * and replaced.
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
            purchaseJob = coroutineScope.launch {
                try {
                    // Offline only changes the purchase fields; the top-level status stays as it
                    // was.
                    if (!centralPlatform.android.network.isConnected) {
                        mutableState.update {
                            it.copy(
                                purchaseStatus = PurchaseStatusCode.OFFLINE,
                                purchaseErrorCode = PlatformErrorCode.NETWORK_ERROR
                            )
                        }
                        return@launch
                    }
                    mutableState.update {
                        it.copy(
                            pendingPurchaseProductId = productId,
                            purchaseStatus = PurchaseStatusCode.CREATING,
                            purchaseErrorCode = null
                        )
                    }
                    // Creates the checkout session; deviceId may be null when the device is not
                    // paired yet.
                    val session = centralPlatform.authenticatedRequests {
                        centralPlatform.api.createPurchaseSession(
                            productId = productId,
                            centralDeviceId = mutableState.value.deviceId
                        )
                    }
                    activePurchaseSessionId = session.purchaseSessionId
                    purchaseRealtimeSequence = -1L
                    // Checkout deep link; the timeout is converted from seconds to milliseconds,
                    // e.g. expiresInSeconds 300 gives timeout_ms=300000.
                    val qrPayload = buildString {
                        append("branorel-central://checkout?session=")
                        append(encode(session.purchaseSessionId))
                        append("&challenge=")
                        append(encode(session.checkoutChallenge))
                        append("&signature=")
                        append(encode(session.checkoutSignature))
                        append("&timeout_ms=")
                        append(session.expiresInSeconds * 1000L)
                    }
                    mutableState.update {
                        it.copy(
                            purchaseStatus = PurchaseStatusCode.WAITING,
                            purchaseQrPayload = qrPayload,
                            purchaseSessionExpiresAt = session.expiresAt
                        )
                    }
                    // Deadline for the checkout transport: the parsed expiresAt, or now plus ten
                    // minutes when parsing fails.
                    val expiresAt = runCatching { Instant.parse(session.expiresAt).toEpochMilli() }
                        .getOrDefault(System.currentTimeMillis() + PURCHASE_FALLBACK_TTL_MILLIS)
                    // runPurchaseTransport returns the checkout manifest for the session id,
                    // waiting until expiresAt at the latest.
                    val manifest = runPurchaseTransport(session.purchaseSessionId, expiresAt)
                    // A manifest for a different product raises IllegalStateException, which the
                    // generic handler reports as FAILED with NETWORK_ERROR.
                    if (manifest.product.id != productId) {
                        error("Checkout manifest product mismatch")
                    }
                    mutableState.update {
                        it.copy(
                            pendingPurchaseProductId = productId,
                            purchaseStatus = PurchaseStatusCode.FULFILLING
                        )
                    }
                    // The library is refreshed before FULFILLED is shown, so the purchased item is
                    // listed by the time the status changes.
                    refreshLibraryWork(centralPlatform)
                    mutableState.update {
                        it.copy(
                            status = if (it.deviceId != null) {
                                PlatformStatusCode.PURCHASE_COMPLETED
                            } else {
                                it.status
                            },
                            purchaseStatus = PurchaseStatusCode.FULFILLED
                        )
                    }
                    // A checkout finished without a paired device chains into pairing for the same
                    // product.
                    if (mutableState.value.deviceId == null) {
                        beginPairingForPurchase(productId)
                    }
                } catch (_: CancellationException) {
                    throw CancellationException("Checkout cancelled")
                } catch (error: ApiException) {
                    // PURCHASE_TIMEOUT maps to EXPIRED; every other API error maps to FAILED with
                    // its code.
                    mutableState.update {
                        it.copy(
                            purchaseStatus = if (error.errorCode == PlatformErrorCode.PURCHASE_TIMEOUT) {
                                PurchaseStatusCode.EXPIRED
                            } else {
                                PurchaseStatusCode.FAILED
                            },
                            purchaseErrorCode = error.errorCode
                        )
                    }
                } catch (_: Exception) {
                    mutableState.update {
                        it.copy(
                            purchaseStatus = PurchaseStatusCode.FAILED,
                            purchaseErrorCode = PlatformErrorCode.NETWORK_ERROR
                        )
                    }
                } finally {
                    // realtimeSubscription is the field pairing also uses, so ending a checkout
                    // closes whatever subscription is stored there at that moment.
                    realtimeSubscription?.close()
                    realtimeSubscription = null
                    realtimeSequence = -1L
                    purchaseRealtimeSequence = -1L
                    // Session id and job handle are cleared under lock, matching how beginPurchase
                    // sets them.
                    synchronized(lock) {
                        activePurchaseSessionId = null
                        purchaseJob = null
                    }
                }
            }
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
                purchaseSessionExpiresAt = null,
                realtimeFallbackActive = false,
                errorCode = null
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
            refreshLibraryWork(centralPlatform)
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
            downloadJob = coroutineScope.launch {
                try {
                    // Offline is reported without a retry time.
                    if (!centralPlatform.android.network.isConnected) {
                        updateDownload(productId) {
                            copy(
                                status = PackageDownloadStatus.OFFLINE,
                                errorCode = PlatformErrorCode.NETWORK_ERROR,
                                retryAt = null
                            )
                        }
                        return@launch
                    }
                    updateDownload(productId) {
                        copy(
                            status = PackageDownloadStatus.PREPARING,
                            downloadedBytes = 0L,
                            totalBytes = null,
                            errorCode = null,
                            retryAt = null
                        )
                    }
                    val manifest = centralPlatform.authenticatedRequests {
                        centralPlatform.api.packageManifest(
                            packageId = productId,
                            centralDeviceId = mutableState.value.deviceId
                        )
                    }
                    // The digest must be exactly 64 lowercase hex characters; an uppercase "A" or
                    // a 63-character value raises IllegalStateException, handled by the generic
                    // branch below.
                    if (manifest.packageSha256.any { it !in "0123456789abcdef" } ||
                        manifest.packageSha256.length != 64
                    ) {
                        error("Invalid package digest")
                    }
                    updateDownload(productId) {
                        copy(
                            status = PackageDownloadStatus.DOWNLOADING,
                            totalBytes = manifest.sizeBytes,
                            downloadedBytes = 0L
                        )
                    }
                    // If this exact version is already installed successfully for the manifest's
                    // device, the download is skipped: the product leaves the unavailable set, its
                    // progress is shown as full size, and the library is refreshed.
                    val currentEntry = centralPlatform.packages.findSuccessful(
                        scopeDeviceId = manifest.centralDeviceId,
                        packageId = productId,
                        version = manifest.version
                    )
                    if (currentEntry != null) {
                        unavailablePackageIds.remove(productId)
                        updateDownload(productId) {
                            copy(
                                status = PackageDownloadStatus.DOWNLOADED,
                                downloadedBytes = manifest.sizeBytes,
                                totalBytes = manifest.sizeBytes,
                                errorCode = null
                            )
                        }
                        refreshLibraryWork(centralPlatform)
                        return@launch
                    }

                    // Plans the install from the manifest's id, version, digest and plain and
                    // encrypted sizes before anything is fetched.
                    val plan = centralPlatform.packages.plan(
                        scopeDeviceId = manifest.centralDeviceId,
                        requestedPackageId = manifest.packageId,
                        requestedVersion = manifest.version,
                        requestedSha256 = manifest.packageSha256,
                        requestedSizeBytes = manifest.sizeBytes,
                        encryptedSizeBytes = manifest.encryptedSizeBytes
                    )
                    // The file map is requested before download starts because it is a plain
                    // argument; the trailing lambda submits the Merkle completion request whenever
                    // download invokes it.
                    val outcome = centralPlatform.packages.download(
                        manifest = manifest,
                        packageFileMap = centralPlatform.authenticatedRequests {
                            centralPlatform.api.packageFileMap(
                                packageId = productId,
                                centralDeviceId = mutableState.value.deviceId
                            )
                        },
                        plan = plan
                    ) { merkleComplete ->
                        centralPlatform.authenticatedRequests {
                            centralPlatform.api.completePackageMerkle(
                                packageId = productId,
                                version = manifest.version,
                                centralDeviceId = mutableState.value.deviceId,
                                request = merkleComplete
                            )
                        }
                    }
                    // Suffix for the summary: no replaced ids gives "", one gives " Replaced
                    // <id>.", three give " Replaced 3 packages.".
                    val replacedText = when {
                        outcome.replacedPackageIds.isEmpty() -> ""
                        outcome.replacedPackageIds.size == 1 ->
                            " Replaced ${outcome.replacedPackageIds.single()}."
                        else -> " Replaced ${outcome.replacedPackageIds.size} packages."
                    }
                    updateDownload(productId) {
                        copy(
                            status = if (outcome.committedGeneration == 0L) {
                                PackageDownloadStatus.DELIVERED_PLAYBACK_REJECTED
                            } else {
                                PackageDownloadStatus.DOWNLOADED
                            },
                            errorCode = if (outcome.committedGeneration == 0L) {
                                PlatformErrorCode.SOUND_PIPELINE_RESTART_REQUIRED
                            } else {
                                null
                            },
                            retryAt = null,
                            summary = "Verified ${outcome.sounds.size} sounds; Text files kept $replacedText"
                        )
                    }
                    refreshLibraryWork(centralPlatform)
                } catch (_: PackagePlaybackStartingException) {
                    updateDownload(productId) {
                        copy(
                            status = PackageDownloadStatus.PLAYBACK_STARTING,
                            errorCode = PlatformErrorCode.SOUND_PIPELINE_RESTART_REQUIRED,
                            retryAt = Instant.now().plusSeconds(5).toString()
                        )
                    }
                } catch (_: PackageDownloadRetryWaitException) {
                    updateDownload(productId) {
                        copy(
                            status = PackageDownloadStatus.CHANGING_PACKAGE,
                            errorCode = PlatformErrorCode.PACKAGE_DOWNLOAD_FAILED,
                            retryAt = Instant.now().plusSeconds(5).toString()
                        )
                    }
                } catch (_: PackageActiveLimitException) {
                    updateDownload(productId) {
                        copy(
                            status = PackageDownloadStatus.WAITING_FOR_ACTIVE,
                            errorCode = PlatformErrorCode.PACKAGE_ACTIVE_LIMIT_REACHED,
                            retryAt = Instant.now().plusSeconds(60).toString()
                        )
                    }
                } catch (error: PackageStorageException) {
                    updateDownload(productId) {
                        copy(
                            status = PackageDownloadStatus.FAILED_STORAGE,
                            errorCode = packageErrorCode(error)
                        )
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    val errorCode = packageErrorCode(error)
                    // Version unavailability is recognised either by its own exception type or by
                    // an ApiException carrying PACKAGE_VERSION_UNAVAILABLE.
                    val versionUnavailable =
                        error is PackageVersionUnavailableException ||
                        error is ApiException &&
                        error.errorCode == PlatformErrorCode.PACKAGE_VERSION_UNAVAILABLE
                    // The product is remembered as unavailable and its local copy is quarantined
                    // and deleted on the IO dispatcher before the status is written.
                    if (versionUnavailable) {
                        unavailablePackageIds.add(productId)
                        withContext(Dispatchers.IO) {
                            centralPlatform.packages.quarantineAndDelete(
                                scopeDeviceId = mutableState.value.deviceId,
                                packageId = productId,
                                reason = "package_version_unavailable"
                            )
                        }
                    }
                    updateDownload(productId) {
                        copy(
                            status = when {
                                versionUnavailable -> PackageDownloadStatus.VERSION_UNAVAILABLE
                                error is PackageRecoveryTerminalException -> PackageDownloadStatus.DECOMMISSIONED
                                errorCode == PlatformErrorCode.DATABASE_UNAVAILABLE ||
                                    errorCode == PlatformErrorCode.STORAGE_FULL ||
                                    error is PackageStorageException -> PackageDownloadStatus.FAILED_STORAGE
                                errorCode == PlatformErrorCode.PAYMENT_OWNERSHIP_CHANGED ||
                                    error is PackageOwnershipChangedException ->
                                    PackageDownloadStatus.ACCOUNT_CHANGED
                                errorCode == PlatformErrorCode.DEVICE_REVOKED ||
                                    errorCode == PlatformErrorCode.DEVICE_AUTHENTICATION ||
                                    errorCode == PlatformErrorCode.AUTHENTICATION_RENEWAL_FAILED ->
                                    PackageDownloadStatus.NOT_AUTHORIZED
                                error is PackageDownloadWindowExpiredException ->
                                    PackageDownloadStatus.ACCESS_EXPIRED
                                error is PackageRegionChangedException ||
                                    errorCode == PlatformErrorCode.PACKAGE_REGION_UNAVAILABLE ->
                                    PackageDownloadStatus.REGION_UNAVAILABLE
                                error is PackageIntegrityException ||
                                    error is java.security.GeneralSecurityException ||
                                    error is javax.crypto.AEADBadTagException ->
                                    PackageDownloadStatus.INTEGRITY_FAILED
                                error is PackagePlaybackStartingException ->
                                    PackageDownloadStatus.PLAYBACK_STARTING
                                error is IOException || error is java.net.SocketException ||
                                    error is java.net.SocketTimeoutException ||
                                    error.cause is IOException || errorCode == PlatformErrorCode.NETWORK_ERROR ->
                                    PackageDownloadStatus.OFFLINE
                                else -> PackageDownloadStatus.FAILED_DOWNLOAD
                            },
                            errorCode = errorCode
                        )
                    }
                    // The library is refreshed after a failure as well, so it reflects any
                    // quarantine or revoked access.
                    refreshLibraryWork(centralPlatform)
                } finally {
                    // Clears the handle under lock, the same way the pairing and checkout jobs do.
                    synchronized(lock) {
                        downloadJob = null
                    }
                }
            }
        }
    }

}
