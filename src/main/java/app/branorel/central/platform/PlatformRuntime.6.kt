/*
 * PlatformRuntime tracks a single in-app purchase and publishes the results as one
 * `PlatformUiState` through `state`. A purchase reaches a final outcome by one of two paths. The
 * first is `pollPurchase`, a coroutine that asks the API for the session status. The second is the
 * device realtime feed, which `startDeviceRealtime` connects so that `applyPurchaseRealtimeEvent`
 * can apply each event. The session id, pairing product id, event sequence, polling job and
 * subscription are shared between these paths and are read and written only under `lock`. State
 * changes go through `mutableState.update`, which applies each change atomically without holding
 * the lock.
 */
package app.branorel.central.platform

import app.branorel.central.platform.api.ApiException
import app.branorel.central.platform.pairing.PurchaseStatusCode
import app.branorel.central.platform.ws.DeviceRealtimeListener
import app.branorel.central.platform.ws.PurchaseStateEvent
import app.branorel.central.platform.ws.RealtimeStatusCode
import app.branorel.central.platform.ws.RealtimeSubscription
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * A single process-wide instance, so every caller observes and changes the same purchase state.
 */
object PlatformRuntime {

    /**
     * Guards the mutable fields below, because realtime callbacks and the polling coroutine may
     * run on different threads.
     */
    private val lock = Any()
    private val mutableState = MutableStateFlow(PlatformUiState())
    val state: StateFlow<PlatformUiState> = mutableState.asStateFlow()
    /**
     * While this is null, adopting a session from a realtime event launches no polling job.
     */
    private var scope: CoroutineScope? = null
    private var platform: CentralPlatform? = null
    private var purchaseJob: Job? = null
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
    private var deviceRealtimeSubscription: RealtimeSubscription? = null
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
                                purchaseQrUrl = null,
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
            val subscription = currentPlatform.deviceRealtime.connect(
                object : DeviceRealtimeListener {
                    override fun onStatusChanged(status: RealtimeStatusCode) {
                        // This status also controls the poll interval in `pollPurchase`: 30 s
                        // while CONNECTED, the backoff value otherwise.
                        mutableState.update { current -> current.copy(deviceRealtimeStatus = status) }
                    }

                    override fun onPurchaseState(event: PurchaseStateEvent) {
                        applyPurchaseRealtimeEvent(currentPlatform, event)
                    }
                },
            )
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
                        pollPurchase(currentPlatform, event.sessionId, expiresAt)
                    }
                }
            }
            mutableState.update { current ->
                current.copy(
                    purchaseQrUrl = null,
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
                        purchaseQrUrl = null,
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
}
