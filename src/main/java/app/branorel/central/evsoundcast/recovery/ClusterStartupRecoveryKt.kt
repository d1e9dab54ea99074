/*
 * Pure decision helpers that ClusterStartupRecovery uses to pick the boot action and to detect a
 * cast still in a transitional state.
 */
@file:JvmName("ClusterStartupRecoveryKt")

package app.branorel.central.evsoundcast.recovery

import app.branorel.central.evsoundcast.core.BranorelCastState

internal fun bootClusterAction(
    autoReopen: Boolean,
    hasDashboard: Boolean,
    recoveryPending: Boolean,
    recoveryStage: String?,
): BootClusterAction = when {
    // A pending recovery at any stage other than "active", null included, restores first. Pending
    // at "active" with auto-reopen on and a saved dashboard gives ReopenSkin; with auto-reopen off
    // it falls through to RestoreOriginal.
    recoveryPending && recoveryStage != "active" -> BootClusterAction.RestoreOriginal
    autoReopen && hasDashboard -> BootClusterAction.ReopenSkin
    recoveryPending -> BootClusterAction.RestoreOriginal
    else -> BootClusterAction.Nothing
}

internal fun BranorelCastState.isBusy(): Boolean =
    this == BranorelCastState.CheckingCapabilities ||
        this == BranorelCastState.StartingProxy ||
        this == BranorelCastState.PreparingCluster ||
        this == BranorelCastState.WaitingForDisplay ||
        this == BranorelCastState.RestoringCluster
