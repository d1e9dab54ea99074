/*
 * Serializable counts of accepted events and samples, each defaulting to zero when missing.
 */
package app.branorel.central.monitoring

import kotlinx.serialization.Serializable

@Serializable
data class MonitoringAck(
    val acceptedEvents: Int = 0,
    val acceptedSamples: Int = 0
)
