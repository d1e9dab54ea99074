/*
 * Models the cast flow's states as a sealed hierarchy, so an exhaustive when needs no else branch;
 * fixed steps are singletons, while states that need context carry it.
 */
package app.branorel.central.evsoundcast.core

sealed class BranorelCastState {
    /**
     * displayId is nullable here, unlike PresentationUnconfirmed, where it is always set.
     */
    data class RecoveryPending(val stage: String, val displayId: Int?, val reason: String) : BranorelCastState()
    data class PresentationUnconfirmed(val displayId: Int, val reason: String) : BranorelCastState()
    data object Idle : BranorelCastState()
    data object CheckingCapabilities : BranorelCastState()
    data object StartingProxy : BranorelCastState()
    data object PreparingCluster : BranorelCastState()
    data class Error(val status: ClusterSupportStatus, val message: String) : BranorelCastState()
    data object WaitingForDisplay : BranorelCastState()
    data object RestoringCluster : BranorelCastState()
}
