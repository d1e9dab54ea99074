/*
 * Flags whether a catalog item's sound and purchase are available.
 */
package app.branorel.central

internal data class CatalogItemAccess(
    val soundAvailable: Boolean,
    val purchaseAvailable: Boolean,
)
