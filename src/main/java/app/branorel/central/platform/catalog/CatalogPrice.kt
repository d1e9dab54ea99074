/*
 * Serializable per-country price held in whole cents; validFrom is an optional string that
 * defaults to null.
 */
package app.branorel.central.platform.catalog

import kotlinx.serialization.Serializable

@Serializable
data class CatalogPrice(
    val publicId: String,
    val country: String,
    val currency: String,
    val amountCents: Long,
    val validFrom: String? = null,
)
