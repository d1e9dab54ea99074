/*
 * Contract for one device-wide realtime connection that reports to a listener.
 */
package app.branorel.central.platform.ws

import java.net.URISyntaxException

/** 设备全局实时事件契约。 */
interface DeviceRealtimeClient {
    @Throws(URISyntaxException::class)
    fun connect(listener: DeviceRealtimeListener): RealtimeSubscription
}
