/*
 * Serializable record of one catalog media asset; alt text and sort order have defaults when
 * absent.
 */
package app.branorel.central.platform.catalog

import kotlinx.serialization.Serializable

@Serializable
data class CatalogAsset(
    val publicId: String,
    val url: String,
    val mimeType: String,
    val altText: String = "",
    val sortOrder: Int = 0,
)
