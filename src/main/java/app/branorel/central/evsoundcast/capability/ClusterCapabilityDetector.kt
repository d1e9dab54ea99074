/*
 * Decides whether cluster projection can run by checking, in order, the vehicle speed API, the
 * local ADB proxy and the AutoContainer service, and stops at the first failure. Every outcome
 * goes through result, which adds the firmware, Android version, display list and whether a
 * receiver component is enabled. check may start the proxy, so later callers can find it already
 * connected.
 */
package app.branorel.central.evsoundcast.capability

import android.content.ComponentName
import android.content.Context
import android.os.Build

import app.branorel.central.byd.CarApi
import app.branorel.central.evsoundcast.core.ClusterDisplayInfo
import app.branorel.central.evsoundcast.core.ClusterSupportResult
import app.branorel.central.evsoundcast.core.ClusterSupportStatus
import app.branorel.central.evsoundcast.display.ClusterDisplayDetector
import app.branorel.central.evsoundcast.transport.ClusterProxyBootstrap

import kotlinx.coroutines.withTimeout

class ClusterCapabilityDetector(
    context: Context,
    private val proxy: ClusterProxyBootstrap,
    private val displays: ClusterDisplayDetector
) {
    private val appContext = context.applicationContext
    private val carApi = CarApi(context.applicationContext)
    private val firmwareDetector = BydFirmwareDetector()

    /**
     * Displays are listed before any check so that every result carries them, even a failure. If
     * the whole check runs past CHECK_TIMEOUT_MILLIS, withTimeout throws
     * TimeoutCancellationException and no result is returned.
     */
    suspend fun check(): ClusterSupportResult = withTimeout(CHECK_TIMEOUT_MILLIS) {
        val availableDisplays = displays.listDisplays()
        if (!carApi.speedAvailable) {
            return@withTimeout result(
                ClusterSupportStatus.AUTOCONTAINER_UNAVAILABLE,
                "A API BYD do veículo não foi encontrada.",
                availableDisplays
            )
        }
        // The proxy is started only when it is not already connected. A pending USB authorization
        // gets its own message; otherwise the message shows lastError, or fixed fallback text when
        // lastError is null.
        if (!proxy.connected) {
            val started = proxy.start()
            if (!started) {
                val message = if (proxy.usbAuthorizationPending) {
                    "Permita a depuração USB nesta central e aguarde. Depois toque em Ativar no painel do veículo de novo."
                } else {
                    "ADB local indisponível: ${proxy.lastError ?: "127.0.0.1:5555 não respondeu"}."
                }
                return@withTimeout result(ClusterSupportStatus.PROXY_UNAVAILABLE, message, availableDisplays)
            }
        }
        // This step is reached only with a connected proxy, so a null service reports
        // autoContainerAvailable as false while proxyConnected still follows the proxy.
        val service = proxy.resolveAutoContainerService()
        if (service == null) {
            return@withTimeout result(
                ClusterSupportStatus.AUTOCONTAINER_UNAVAILABLE,
                "O serviço AutoContainer não foi encontrado (AutoContainer/auto_container).",
                availableDisplays,
                autoContainerAvailable = false
            )
        }
        result(
            ClusterSupportStatus.SUPPORTED,
            "Ambiente BYD e proxy local disponíveis.",
            availableDisplays,
            proxyConnected = true,
            autoContainerAvailable = true
        )
    }

    /**
     * proxyConnected defaults to the proxy's state when result is called, and
     * autoContainerAvailable defaults to that value. So the speed-API failure reports whatever
     * state the proxy is in at that moment.
     */
    private fun result(
        status: ClusterSupportStatus,
        message: String,
        displays: List<ClusterDisplayInfo>,
        proxyConnected: Boolean = proxy.connected,
        autoContainerAvailable: Boolean = proxyConnected
    ) = ClusterSupportResult(
        status,
        message,
        firmwareDetector.version(),
        "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
        displays,
        proxyConnected,
        autoContainerAvailable,
        Build.VERSION.SDK_INT,
        Build.FINGERPRINT,
        hasAdasReceiver()
    )

    /**
     * If getReceiverInfo throws for a missing package or component, the error becomes false. The
     * result is true only when both the receiver and its application are enabled.
     */
    private fun hasAdasReceiver(): Boolean = runCatching {
        val info = appContext.packageManager.getReceiverInfo(
            ComponentName(
                "com.byd.clusterdebug",
                "com.byd.clusterdebug.BroadcastReceiverCAN"
            ),
            0
        )
        info.enabled && info.applicationInfo.enabled
    }.getOrDefault(false)

    companion object {
        const val CHECK_TIMEOUT_MILLIS = 40_000L
    }
}
