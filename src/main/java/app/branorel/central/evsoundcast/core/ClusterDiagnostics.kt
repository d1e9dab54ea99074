/*
 * Holds one snapshot of cluster projection state, joining capability results with runtime details;
 * presentation, ADAS mask and ADAS visibility default to unconfirmed, inactive and unavailable.
 */
package app.branorel.central.evsoundcast.core

import app.branorel.central.evsoundcast.adas.AdasVisibilityCapability

data class ClusterDiagnostics(
    val firmware: String?,
    val androidVersion: String,
    val autoContainerAvailable: Boolean,
    val proxyConnected: Boolean,
    val proxyUid: String?,
    val displays: List<ClusterDisplayInfo>,
    val clusterDisplayId: Int?,
    val lastCommand: String?,
    val lastError: String?,
    val presentationConfirmed: Boolean = false,
    val adasMaskActive: Boolean = false,
    val adasVisibility: AdasVisibilityCapability =
        AdasVisibilityCapability.unavailable("Capacidade ainda não verificada.")
)
