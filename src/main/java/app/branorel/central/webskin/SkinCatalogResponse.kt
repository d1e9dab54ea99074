/*
 * Holds a skin catalog's items and categories for kotlinx.serialization decoding.
 */
package app.branorel.central.webskin

import kotlinx.serialization.Serializable

/**
 * Both lists default to empty, so absent fields decode without error.
 */
@Serializable
data class SkinCatalogResponse(
    val items: List<RemoteSkinItem> = emptyList(),
    val categories: List<RemoteSkinCategory> = emptyList()
)
