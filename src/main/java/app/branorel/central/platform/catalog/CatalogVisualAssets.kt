/*
 * Optional image URLs for a catalog item; any missing from serialized input decode as null.
 */
package app.branorel.central.platform.catalog

import kotlinx.serialization.Serializable

@Serializable
data class CatalogVisualAssets(
    val logoUrl: String? = null,
    val thumbnailUrl: String? = null,
    val heroUrl: String? = null,
)
