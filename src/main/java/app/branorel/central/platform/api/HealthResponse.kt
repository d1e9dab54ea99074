/*
 * Serializable health-check reply; every field, timestamp included, stays a plain string.
 */
package app.branorel.central.platform.api

import kotlinx.serialization.Serializable

@Serializable
data class HealthResponse(
    val status: String,
    val service: String,
    val mongodb: String,
    val timestamp: String,
)
