package app.branorel.central.monitoring

import kotlinx.serialization.Serializable

/**
 * A batch of allowlisted monitoring events and samples, plus the sender's
 * app version.
 */
@Serializable
data class MonitoringBatch(
    val events: List<MonitoringEvent> = emptyList(),
    val samples: List<MonitoringSample> = emptyList(),
    val appVersion: String? = null,
    val appVersionCode: Int? = null,
)
