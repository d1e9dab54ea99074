/*
 * Opens an authenticated Socket.IO connection to the validated web origin, reports transport
 * changes to a DeviceRealtimeListener, and turns three versioned JSON event kinds into typed
 * events. connect reads the stored access token, registers every handler before calling
 * socket.connect, and returns a subscription that closes at most once, sharing an AtomicBoolean
 * with the transport handlers so they stay quiet after close. Each top-level parser returns null
 * for any missing, malformed or unknown field, and the matching handler then calls onError instead
 * of passing on a partial event.
 */
package app.branorel.central.platform.ws

import app.branorel.central.platform.device.DeviceTokenStore
import app.branorel.central.platform.pairing.PurchaseStatusCode
import io.socket.client.IO
import io.socket.client.Socket
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

/**
 * parseLibraryChangedEvent accepts only these reason strings; any other reason rejects the whole
 * event.
 */
private val libraryChangeReasons = setOf(
    "courtesy.granted",
    "purchase.fulfilled",
    "activation.transferred_in",
    "activation.transferred_out",
    "entitlement.revoked",
    "product.availability_changed",
    "product.version_published",
)

class SocketDeviceRealtimeClient(
    webBaseUrl: String,
    private val tokenStore: DeviceTokenStore,
) : DeviceRealtimeClient {
    // Validated once in the constructor, so a bad base URL throws IllegalArgumentException when
    // the client is built, not when it connects.
    private val origin = validateRealtimeOrigin(webBaseUrl)

    override fun connect(listener: DeviceRealtimeListener): RealtimeSubscription {
        // Throws IllegalStateException when no token is stored; the token is read once here, so
        // later reconnects reuse the same value.
        val token = tokenStore.read()?.accessToken ?: error("Device authentication is required")
        // Reconnection has no practical attempt limit, with delays between 1 s and 30 s and a 10 s
        // connect timeout.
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

        // After close sets the flag, late transport events no longer reach the listener.
        socket.on(Socket.EVENT_CONNECT) {
            if (!closed.get()) listener.onTransport(RealtimeStatusCode.CONNECTED)
        }
        socket.on(Socket.EVENT_CONNECT_ERROR) { args ->
            if (!closed.get()) {
                listener.onTransport(RealtimeStatusCode.FALLING_BACK_TO_POLLING)
                // An authentication rejection produces both the polling fallback status and a
                // request to authenticate again; the check looks at the first argument only.
                if (args.firstOrNull().isAuthenticationError()) listener.onAuthenticationRequired()
            }
        }
        socket.on(Socket.EVENT_DISCONNECT) {
            if (!closed.get()) listener.onTransport(RealtimeStatusCode.FALLING_BACK_TO_POLLING)
        }
        // These payload handlers do not read the closed flag; they stop only when socket.off() in
        // close removes them.
        socket.on(EVENT_LIBRARY_CHANGED) { args ->
            parseLibraryChangedEvent(args.firstOrNull())?.let(listener::onLibraryChanged)
                ?: listener.onError()
        }
        socket.on(EVENT_PURCHASE_STATE) { args ->
            parsePurchaseStateEvent(args.firstOrNull())?.let(listener::onPurchaseState)
                ?: listener.onError()
        }
        socket.on(EVENT_APP_UPDATE_AVAILABLE) { args ->
            parseAppUpdateAvailableEvent(args.firstOrNull())?.let(listener::onAppUpdateAvailable)
                ?: listener.onError()
        }

        // Reported before connect so the listener sees CONNECTING ahead of any CONNECTED or
        // fallback status.
        listener.onTransport(RealtimeStatusCode.CONNECTING)
        socket.connect()
        return RealtimeSubscription {
            // compareAndSet makes close idempotent: a second call does nothing, and DISCONNECTED
            // is reported only once.
            if (closed.compareAndSet(false, true)) {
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

    // Matching ignores case, so a JSONObject whose message is "Authentication Required" counts;
    // any other value is compared through its toString, and null gives empty text.
    private fun Any?.isAuthenticationError(): Boolean {
        val text = when (this) {
            is JSONObject -> optString("message")
            is Throwable -> message.orEmpty()
            else -> this?.toString().orEmpty()
        }
        return text.contains("authentication required", ignoreCase = true)
    }

    private companion object {
        const val SOCKET_PATH = "/api/v1/socket.io"
        const val AUTH_TOKEN = "token"
        const val EVENT_LIBRARY_CHANGED = "library.changed"
        const val EVENT_PURCHASE_STATE = "purchase.state"
        const val EVENT_APP_UPDATE_AVAILABLE = "app.update.available"
    }
}

fun parseLibraryChangedEvent(value: Any?): LibraryChangedEvent? {
    val event = value as? JSONObject ?: return null
    // Only wire version 1 is accepted; when "v" is missing or not numeric, optInt gives -1 and the
    // event is rejected.
    if (event.optInt("v", -1) != 1) return null
    val eventId = event.optString("eventId").validUuidV4() ?: return null
    val reason = event.optString("reason").takeIf(libraryChangeReasons::contains) ?: return null
    // An absent productId yields null, but a key that is present with a blank or non-v4 value
    // rejects the event; for example, "productId": "" fails the has check.
    val productId = event.optString("productId").takeIf(String::isNotBlank)?.validUuidV4()
        ?: if (event.has("productId")) return null else null
    val activationId = event.optString("activationId").takeIf(String::isNotBlank)?.validUuidV4()
        ?: if (event.has("activationId")) return null else null
    val emittedAt = event.optString("emittedAt").toValidInstant() ?: return null
    return LibraryChangedEvent(1, eventId, reason, productId, activationId, emittedAt)
}

private fun String.validUuidV4(): String? {
    val parsed = runCatching { UUID.fromString(this) }.getOrNull() ?: return null
    // Returns the original text only for version-4 UUIDs; a well-formed version-1 UUID gives null.
    return takeIf { parsed.version() == 4 }
}

fun parsePurchaseStateEvent(value: Any?): PurchaseStateEvent? {
    val event = value as? JSONObject ?: return null
    if (event.optInt("v", -1) != 1) return null
    val eventId = event.optString("eventId").validUuidV4() ?: return null
    val sessionId = event.optString("sessionId").validUuidV4() ?: return null
    val state = PurchaseStatusCode.fromWire(event.optString("state"))
        .takeIf { it != PurchaseStatusCode.UNKNOWN } ?: return null
    val expiresAt = event.optString("expiresAt").toValidInstant() ?: return null
    // seq must be zero or more; when it is missing, the -1 default rejects the event.
    val seq = event.optLong("seq", -1L).takeIf { it >= 0L } ?: return null
    val emittedAt = event.optString("emittedAt").toValidInstant() ?: return null
    // optionalUuid signals a bad optional id by throwing IllegalArgumentException, and this catch
    // turns that into a rejected event.
    return try {
        PurchaseStateEvent(
            version = 1,
            eventId = eventId,
            sessionId = sessionId,
            status = state,
            expiresAt = expiresAt,
            sequence = seq,
            emittedAt = emittedAt,
            productId = event.optionalUuid("productId"),
            orderId = event.optionalUuid("orderId"),
            activationId = event.optionalUuid("activationId"),
        )
    } catch (e: IllegalArgumentException) {
        null
    }
}

// A present but malformed id rejects the whole event.
private fun JSONObject.optionalUuid(name: String): String? {
    // Blank text is first treated as absent, and the has check below then rejects a key that
    // exists with a blank value.
    val raw = optString(name).takeIf(String::isNotBlank)
    if (raw != null) return raw.validUuidV4() ?: throw IllegalArgumentException(name)
    if (has(name)) throw IllegalArgumentException(name)
    return null
}

fun parseAppUpdateAvailableEvent(value: Any?): AppUpdateAvailableEvent? {
    val event = value as? JSONObject ?: return null
    if (event.optInt("v", -1) != 1) return null
    val releaseId = event.optString("releaseId").validUuidV4() ?: return null
    // Only the "stable" and "beta" channels are accepted.
    val channel = event.optString("channel").takeIf { it == "stable" || it == "beta" } ?: return null
    // versionCode must be positive; 0, negative or missing values are rejected.
    val versionCode = event.optLong("versionCode", -1L).takeIf { it > 0L } ?: return null
    val versionName = event.optString("versionName").takeIf(String::isNotBlank) ?: return null
    val publishedAt = event.optString("publishedAt").toValidInstant() ?: return null
    val emittedAt = event.optString("emittedAt").toValidInstant() ?: return null
    return AppUpdateAvailableEvent(
        version = 1,
        releaseId = releaseId,
        channel = channel,
        versionCode = versionCode,
        versionName = versionName,
        publishedAt = publishedAt,
        emittedAt = emittedAt,
    )
}

/**
 * Keeps the original string rather than the parsed Instant, and returns null for any text that
 * Instant.parse rejects, including an empty string.
 */
private fun String.toValidInstant(): String? = takeIf { runCatching { Instant.parse(it) }.isSuccess }
