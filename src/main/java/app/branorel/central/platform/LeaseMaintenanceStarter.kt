/*
 * Runs the shared lease-maintenance loop for one platform, ignoring the given scope and passing
 * breakOnEnsureFalse as false.
 */
package app.branorel.central.platform

import kotlinx.coroutines.CoroutineScope

internal class LeaseMaintenanceStarter(
    private val createdPlatform: CentralPlatform,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        PlatformRuntime.leaseMaintenanceLoop(createdPlatform, forceFirstRenewal = false)
    }

}
