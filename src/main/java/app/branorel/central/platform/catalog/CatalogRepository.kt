/*
 * Suspending product lookups by locale; the single-slug lookup returns null when nothing matches.
 */
package app.branorel.central.platform.catalog

interface CatalogRepository {
    suspend fun published(locale: PlatformLocale): List<CatalogProduct>
    suspend fun product(slug: String, locale: PlatformLocale): CatalogProduct?
}
