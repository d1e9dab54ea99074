/*
 * Runs PlatformRuntime's lease maintenance loop, passing on whether the first renewal is forced.
 */
package app.branorel.central.platform

internal suspend fun CentralPlatform.runLeaseMaintenance(forceFirstRenewal: Boolean) {
    PlatformRuntime.leaseMaintenanceLoop(this, forceFirstRenewal)
}
