/*
 * Serializable request body naming the activation and product version for a lease.
 */
package app.branorel.central.platform.license

import kotlinx.serialization.Serializable

@Serializable
data class IssueLeaseRequest(
    val activationId: String,
    val productVersionId: String,
)
