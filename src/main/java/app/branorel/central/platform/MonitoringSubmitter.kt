/*
 * Sends each monitoring batch straight to the platform API's submit call, suspending until it
 * returns.
 */
package app.branorel.central.platform

import app.branorel.central.monitoring.MonitoringBatch

internal class MonitoringSubmitter(
    private val createdPlatform: CentralPlatform,
) : suspend (MonitoringBatch) -> Unit {

    override suspend fun invoke(batch: MonitoringBatch) {
        createdPlatform.api.submitMonitoring(batch)
    }
}
