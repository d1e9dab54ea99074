/*
 * Pairs a chosen display with how it matched; NAME_AND_GEOMETRY outranks GEOMETRY_ONLY when
 * resolving.
 */
package app.branorel.central.evsoundcast.display

import app.branorel.central.evsoundcast.core.ClusterDisplayInfo

data class FissionDisplayTarget(
    val display: ClusterDisplayInfo,
    val layerStack: Int?,
    val confidence: Confidence,
) {
    enum class Confidence { NAME_AND_GEOMETRY, GEOMETRY_ONLY }
}
