/*
 * Delegates activation to the cast manager and returns its Result unchanged.
 */
package app.branorel.central.cluster

import app.branorel.central.evsoundcast.projection.BranorelCastManager

internal suspend fun activateCluster(manager: BranorelCastManager): Result<Unit> =
    manager.activate()
