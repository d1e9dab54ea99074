/*
 * Follows the state of one pairing session over an authenticated Socket.IO connection. subscribe
 * checks that the session id is a UUID v4 and reads the stored token, then sends a subscribe
 * request on every connect, so the server subscription is renewed after each reconnect. The
 * subscribed acknowledgement and later state pushes both go through parsePairingStateEvent, and
 * onError is called when parsing fails. Closing sends an unsubscribe only while connected, removes
 * all handlers, disconnects, and reports DISCONNECTED once, guarded by a shared AtomicBoolean.
 */
package app.branorel.central.platform.ws

import app.branorel.central.platform.device.DeviceTokenStore
import app.branorel.central.platform.pairing.PairingStatusCode
import io.socket.client.IO
import io.socket.client.Socket
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

class SocketPairingRealtimeClient(
    webBaseUrl: String,
    private val tokenStore: DeviceTokenStore,
) : PairingRealtimeClient {
    /**
     * Validated in the constructor, so an invalid, non-HTTPS, credentialed, query-bearing or
     * fragment-bearing base URL fails when the client is built.
     */
    private val origin = validateRealtimeOrigin(webBaseUrl)

    override fun subscribe(sessionId: String, listener: PairingRealtimeListener): RealtimeSubscription {
        // Checked before the token read, so a bad id throws IllegalArgumentException without
        // touching the token store.
        requireValidSessionId(sessionId)
        val token = tokenStore.read()?.accessToken ?: error("Device authentication is required")
        val options = IO.Options.builder()
            .setAuth(mapOf(AUTH_TOKEN to token))
            .setPath(SOCKET_PATH)
            .setReconnection(true)
            .setReconnectionAttempts(Int.MAX_VALUE)
            .setReconnectionDelay(1_000)
            .setReconnectionDelayMax(30_000)
            .setTimeout(10_000)
            .build()
        val socket = IO.socket(origin, options)
        val closed = AtomicBoolean(false)

        socket.on(Socket.EVENT_CONNECT) {
            if (!closed.get()) {
                listener.onTransport(RealtimeStatusCode.CONNECTED)
                // Runs on reconnects as well as the first connect, which re-registers the session
                // after the transport drops.
                socket.emit(EVENT_SUBSCRIBE, JSONObject().put(SESSION_ID, sessionId))
            }
        }
        socket.on(Socket.EVENT_CONNECT_ERROR) {
            if (!closed.get()) listener.onTransport(RealtimeStatusCode.FALLING_BACK_TO_POLLING)
        }
        socket.on(Socket.EVENT_DISCONNECT) {
            if (!closed.get()) listener.onTransport(RealtimeStatusCode.FALLING_BACK_TO_POLLING)
        }
        // The acknowledgement uses the same payload shape as a state push, so the listener gets
        // the current state as soon as the subscription takes effect.
        socket.on(EVENT_SUBSCRIBED) { args ->
            parsePairingStateEvent(args.firstOrNull())?.let(listener::onPairingState) ?: listener.onError()
        }
        socket.on(EVENT_STATE) { args ->
            parsePairingStateEvent(args.firstOrNull())?.let(listener::onPairingState) ?: listener.onError()
        }
        // Any payload on the error event is ignored; the listener only learns that an error
        // happened.
        socket.on(EVENT_ERROR) {
            if (!closed.get()) listener.onError()
        }

        listener.onTransport(RealtimeStatusCode.CONNECTING)
        socket.connect()
        return RealtimeSubscription {
            if (closed.compareAndSet(false, true)) {
                // The unsubscribe is sent only while connected; otherwise disconnect alone ends
                // the subscription.
                if (socket.connected()) {
                    socket.emit(EVENT_UNSUBSCRIBE, JSONObject().put(SESSION_ID, sessionId))
                }
                socket.off()
                socket.disconnect()
                listener.onTransport(RealtimeStatusCode.DISCONNECTED)
            }
        }
    }

    private fun validateRealtimeOrigin(value: String): String {
        val url = value.toHttpUrlOrNull() ?: throw IllegalArgumentException("EVS web base URL is invalid")
        require(url.scheme == "https") { "EVS web base URL must use HTTPS" }
        require(url.username.isEmpty() && url.password.isEmpty()) { "EVS web base URL must not contain credentials" }
        require(url.query == null && url.fragment == null) { "EVS web base URL must not contain query or fragment" }
        return url.newBuilder().encodedPath("/").build().toString().removeSuffix("/")
    }

    /**
     * A malformed string and a valid UUID of any other version both fail with the same message.
     */
    private fun requireValidSessionId(value: String) {
        val parsed = runCatching { UUID.fromString(value) }.getOrNull()
        require(parsed != null && parsed.version() == 4) { "Pairing session id must be a UUID v4" }
    }

    private companion object {
        const val SOCKET_PATH = "/api/v1/socket.io"
        const val AUTH_TOKEN = "token"
        const val SESSION_ID = "sessionId"
        const val EVENT_SUBSCRIBE = "pairing.subscribe"
        const val EVENT_SUBSCRIBED = "pairing.subscribed"
        const val EVENT_STATE = "pairing.state"
        const val EVENT_ERROR = "pairing.error"
        const val EVENT_UNSUBSCRIBE = "pairing.unsubscribe"
    }
}

fun parsePairingStateEvent(value: Any?): PairingStateEvent? {
    val event = value as? JSONObject ?: return null
    if (event.optInt("v", -1) != 1) return null
    // These fields only need to be non-blank: sessionId is not compared with the subscribed id,
    // and the timestamps are not parsed as instants.
    val sessionId = event.optString("sessionId").takeIf(String::isNotBlank) ?: return null
    val state = event.optString("state").takeIf(String::isNotBlank) ?: return null
    // States that PairingStatusCode does not recognise map to UNKNOWN and reject the event.
    val code = PairingStatusCode.fromWire(state).takeIf { it != PairingStatusCode.UNKNOWN } ?: return null
    val expiresAt = event.optString("expiresAt").takeIf(String::isNotBlank) ?: return null
    val emittedAt = event.optString("emittedAt").takeIf(String::isNotBlank) ?: return null
    // A missing or negative seq rejects the event, because the -1 default fails the check.
    val seq = event.optLong("seq", -1L).takeIf { it >= 0L } ?: return null
    return PairingStateEvent(
        version = 1,
        sessionId = sessionId,
        status = code,
        expiresAt = expiresAt,
        completedAt = event.optString("completedAt").takeIf(String::isNotBlank),
        deviceStatus = event.optString("deviceStatus").takeIf(String::isNotBlank),
        sequence = seq,
        emittedAt = emittedAt,
    )
}
