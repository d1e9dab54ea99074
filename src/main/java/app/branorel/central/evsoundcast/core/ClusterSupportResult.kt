/*
 * Bundles a cluster support check's outcome with device details; defaulted fields let results
 * built early leave them out.
 */
package app.branorel.central.evsoundcast.core

data class ClusterSupportResult(
    val status: ClusterSupportStatus,
    val message: String,
    val firmware: String?,
    val androidVersion: String,
    val displays: List<ClusterDisplayInfo> = emptyList(),
    val proxyConnected: Boolean = false,
    val autoContainerAvailable: Boolean = false,
    val apiLevel: Int = 0,
    val fingerprint: String? = null,
    val adasReceiverAvailable: Boolean = false,
) {
    /**
     * Derived from status alone, so the other flags never affect it.
     */
    val supported: Boolean
        get() = status == ClusterSupportStatus.SUPPORTED
}
