/*
 * What GarageCatalogRuntime publishes: the last fetched products, whether a first fetch is under
 * way, and whether the last fetch failed.
 */
package app.branorel.central.platform.catalog

data class GarageCatalogState(
    val products: List<CatalogProduct> = emptyList(),
    val loading: Boolean = false,
    val offline: Boolean = false,
)
