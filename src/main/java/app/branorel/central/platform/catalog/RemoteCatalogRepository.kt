/*
 * Reads the catalog from the platform API: the device catalog for the list, the public product
 * endpoint for one slug, where a 404 means no such product.
 */
package app.branorel.central.platform.catalog

import app.branorel.central.platform.api.ApiException
import app.branorel.central.platform.api.CentralApi

class RemoteCatalogRepository(private val api: CentralApi) : CatalogRepository {
    override suspend fun published(locale: PlatformLocale): List<CatalogProduct> = api.catalog(locale)

    override suspend fun product(slug: String, locale: PlatformLocale): CatalogProduct? = try {
        api.catalogProduct(slug, locale)
    } catch (exception: ApiException.Http) {
        if (exception.statusCode == 404) null else throw exception
    }
}
