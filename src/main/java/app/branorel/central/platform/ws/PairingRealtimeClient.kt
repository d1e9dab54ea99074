/*
 * Subscribes one listener to realtime events for a single pairing session, chosen by sessionId.
 */
package app.branorel.central.platform.ws

import java.net.URISyntaxException

/** 按配对会话订阅实时事件的契约。 */
interface PairingRealtimeClient {
    @Throws(URISyntaxException::class)
    fun subscribe(sessionId: String, listener: PairingRealtimeListener): RealtimeSubscription
}
