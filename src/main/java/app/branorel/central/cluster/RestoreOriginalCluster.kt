/*
 * Delegates to the cast manager and returns its Result unchanged to the caller.
 */
package app.branorel.central.cluster

import app.branorel.central.evsoundcast.projection.BranorelCastManager

internal suspend fun restoreOriginalCluster(manager: BranorelCastManager): Result<Unit> =
    manager.restoreOriginalCluster()
