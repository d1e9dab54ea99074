/*
 * Follows one pairing session over realtime. Events are filtered by session id and by a strictly
 * rising sequence held in PlatformRuntime under its lock, then handled by status. Completion marks
 * the device provisioned, publishes the paired state and switches from the pairing channel to
 * device realtime. Expiry or cancellation ends pairing, and other statuses keep it pending.
 */
package app.branorel.central.platform

import app.branorel.central.platform.pairing.PairingStatusCode
import app.branorel.central.platform.ws.PairingRealtimeListener
import app.branorel.central.platform.ws.PairingStateEvent
import app.branorel.central.platform.ws.RealtimeStatusCode

import kotlinx.coroutines.flow.update

// Pairing-specific realtime listener: applies pairing state events of one
// session to the visible state and, on completion, switches to the device
// realtime channel.
internal class RealtimePairingSubscription(
    private val sessionId: String,
    private val currentPlatform: CentralPlatform,
) : PairingRealtimeListener {

    override fun onTransport(status: RealtimeStatusCode) {
        PlatformRuntime.mutableState.update { it.copy(realtimeStatus = status) }
    }
    override fun onError() { PlatformRuntime.mutableState.update { it.copy(realtimeStatus = RealtimeStatusCode.FALLING_BACK_TO_POLLING) } }

    override fun onPairingState(event: PairingStateEvent) {
        if (event.sessionId != sessionId) return
        val newer = synchronized(PlatformRuntime.lock) {
            // The sequence must strictly grow: with realtimeSequence at 3, events 2 and 3 are
            // dropped, while 4 is applied and stored.
            if (event.sequence <= PlatformRuntime.realtimeSequence) false else {
                PlatformRuntime.realtimeSequence = event.sequence; true
            }
        }
        if (!newer) return
        when (event.status) {
            PairingStatusCode.COMPLETED -> {
                val deviceId = PlatformRuntime.mutableState.value.deviceId
                // Without a known device id the offline store is not marked, but the state below
                // is still published as completed.
                if (deviceId != null) currentPlatform.offlineState.markProvisioned(deviceId)
                PlatformRuntime.mutableState.update {
                    it.copy(
                        status = PlatformStatusCode.PAIRING_COMPLETED,
                        pairingStatus = event.status,
                        pairingQrPayload = null,
                        pairingExpiresAtMillis = null,
                        deviceStatus = "active",
                        localProvisioned = true,
                        busy = false,
                        error = null,
                    )
                }
                // Stops the pairing job before the pairing channel is closed and device realtime
                // is started, in that order.
                synchronized(PlatformRuntime.lock) { PlatformRuntime.pairingJob?.cancel(); PlatformRuntime.pairingJob = null }
                PlatformRuntime.closeRealtime()
                PlatformRuntime.startDeviceRealtime(currentPlatform)
                PlatformRuntime.scheduleLibraryRefresh(currentPlatform)
            }
            PairingStatusCode.EXPIRED, PairingStatusCode.CANCELED -> {
                PlatformRuntime.publishTerminalPairing(event.status)
                synchronized(PlatformRuntime.lock) { PlatformRuntime.pairingJob?.cancel(); PlatformRuntime.pairingJob = null }
            }
            // UNKNOWN statuses leave the state unchanged, unlike other non-terminal statuses,
            // which fall to the pending branch below.
            PairingStatusCode.UNKNOWN -> Unit
            else -> PlatformRuntime.mutableState.update {
                it.copy(
                    status = PlatformStatusCode.PAIRING_PENDING,
                    pairingStatus = event.status,
                    busy = false,
                    error = null,
                )
            }
        }
    }
}
