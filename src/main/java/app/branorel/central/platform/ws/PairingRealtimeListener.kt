/*
 * Callbacks for a pairing subscription: transport status, pairing state, payload-free errors.
 */
package app.branorel.central.platform.ws

interface PairingRealtimeListener {
    fun onTransport(status: RealtimeStatusCode)
    fun onPairingState(event: PairingStateEvent)
    fun onError()
}
