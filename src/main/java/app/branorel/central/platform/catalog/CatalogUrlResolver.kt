/*
 * Turns an optional asset reference into an absolute URL string, or null when any step fails.
 */
package app.branorel.central.platform.catalog

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

// Resolves an asset reference against the web base URL; both the base and the result must be https.
internal fun resolveCatalogAssetUrl(webBaseUrl: String, value: String?): String? {
    if (value.isNullOrBlank()) return null
    val base = webBaseUrl.toHttpUrlOrNull() ?: return null
    if (base.scheme != "https") return null
    // A relative value resolves against the base path, but an absolute value replaces the base
    // entirely, so the scheme check that follows tests the value's own scheme.
    val resolved = base.resolve(value) ?: return null
    return resolved.takeIf { it.scheme == "https" }?.toString()
}
