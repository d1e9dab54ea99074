/*
 * Coordinates device pairing, purchases and downloads for the central app and publishes every
 * change as an immutable PlatformUiState snapshot through a single MutableStateFlow. The session,
 * subscription and download fields are shared process-wide and are read or swapped under one lock.
 * Pairing progress reaches the state by two paths, the polling loop and the realtime listener, and
 * both end in the same terminal publishers. When pairing completes, the code closes the pairing
 * subscription, then starts device realtime, then schedules a library refresh. Each download
 * carries a generation number, and a revoked activation stops any download already in flight.
 */
package app.branorel.central.platform

import app.branorel.central.platform.api.ApiException
import app.branorel.central.platform.download.DownloadStatusCode
import app.branorel.central.platform.pairing.PairingStatusCode
import app.branorel.central.platform.pairing.PurchaseStatusCode
import app.branorel.central.platform.ws.PairingRealtimeListener
import app.branorel.central.platform.ws.RealtimeStatusCode
import app.branorel.central.platform.ws.RealtimeSubscription
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

object PlatformRuntime {
    private var activeDownload: ActiveDownload? = null
    private var activePurchaseSessionId: String? = null
    private var pendingPairingPurchaseProductId: String? = null
    private var platform: CentralPlatform? = null
    private var realtimeSubscription: RealtimeSubscription? = null
    private val lock = Any()
    private val mutableState = MutableStateFlow(PlatformUiState())
    /**
     * The value starts at -1 so that the first event, with any sequence of 0 or more, is accepted.
     * startRealtime and closeRealtime both reset it.
     */
    private var realtimeSequence = -1L
    /**
     * isDownloadInvalidated reads this set under the lock, so an activation added here fails the
     * next check of any download that carries it.
     */
    private val revokedActivationIds: MutableSet<String> = mutableSetOf()
    /**
     * The pattern is anchored and needs one or more base64url characters. A segment with padding
     * '=' or '+' or '/' does not match.
     */
    private val BASE64URL_SEGMENT = Regex("^[A-Za-z0-9_-]+$")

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
                                pairingQr = null,
                                pairingQrExpiresAt = null,
                                devicePairingStatus = "active",
                                deviceProvisioned = true,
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
            val subscription = currentPlatform.pairingRealtime.subscribe(
                sessionId,
                object : PairingRealtimeListener {
                    override fun onConnected() {
                        mutableState.update { it.copy(realtimeStatus = RealtimeStatusCode.CONNECTED) }
                    }

                    override fun onStatus(sequence: Long, eventSessionId: String, code: PairingStatusCode) {
                        // Events for any other session are dropped.
                        if (eventSessionId != sessionId) return
                        // Events older than the last one seen are ignored
                        synchronized(lock) {
                            // The comparison uses <=, so a duplicate sequence is dropped as well
                            // as an older one.
                            if (sequence <= realtimeSequence) return
                            realtimeSequence = sequence
                        }
                        when (code) {
                            PairingStatusCode.COMPLETED -> {
                                mutableState.value.deviceId?.let { currentPlatform.offlineState.markProvisioned(it) }
                                mutableState.update {
                                    it.copy(
                                        status = PlatformStatusCode.PAIRING_COMPLETED,
                                        pairingStatus = code,
                                        devicePairingStatus = "active",
                                        deviceProvisioned = true,
                                        error = null
                                    )
                                }
                                closeRealtime()
                                startDeviceRealtime(currentPlatform)
                                scheduleLibraryRefresh(currentPlatform)
                            }
                            PairingStatusCode.EXPIRED, PairingStatusCode.CANCELED -> publishTerminalPairing(code)
                            else -> mutableState.update { it.copy(pairingStatus = code) }
                        }
                    }

                    override fun onDisconnected() {
                        mutableState.update { it.copy(realtimeStatus = RealtimeStatusCode.FALLING_BACK_TO_POLLING) }
                    }
                }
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

    private fun closeRealtime() {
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
    private fun publishTerminalPairing(code: PairingStatusCode) {
        closeRealtime()
        mutableState.update {
            it.copy(
                status = PlatformStatusCode.READY,
                pairingStatus = code,
                pairingQr = null,
                pairingQrExpiresAt = null,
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
                purchaseCheckoutUrl = null,
                purchaseCheckoutExpiresAt = null,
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
                purchaseCheckoutUrl = null,
                purchaseCheckoutExpiresAt = null,
                busy = false
            )
        }
    }

    private fun publishError(error: ApiException) {
        publishError(toPlatformError(error))
    }

    /**
     * Only NETWORK changes the status, to OFFLINE. Every other error keeps the current status and
     * only clears busy.
     */
    private fun publishError(error: PlatformErrorCode) {
        mutableState.update {
            it.copy(
                status = if (error == PlatformErrorCode.NETWORK) PlatformStatusCode.OFFLINE else it.status,
                busy = false,
                error = error
            )
        }
    }

    private fun clearLocalProvisioning(currentPlatform: CentralPlatform) {
        currentPlatform.offlineState.clearProvisioning()
        mutableState.update { it.copy(deviceProvisioned = false) }
    }

    /**
     * isDownloadInvalidated compares generation against the active entry, and activationId stays
     * null until it is assigned.
     */
    private data class ActiveDownload(
        val generation: Long,
        val productId: String,
        val activationId: String? = null
    )

    private class DownloadAuthorizationRevokedException : IllegalStateException("Download authorization was revoked")

    private data class PurchaseContext(
        val country: String,
        val termsVersion: String
    )
}
