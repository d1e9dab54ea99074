/*
 * Turns a configured base URL string into an HttpUrl that paths can be resolved against. It
 * rejects unparseable values, embedded credentials, a query or fragment, and any scheme but HTTPS,
 * except plain HTTP to three local hosts in debug builds.
 */
package app.branorel.central.platform.api

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object EndpointPolicy {
    private val debugCleartextHosts = setOf("localhost", "127.0.0.1", "10.0.2.2")

    fun validate(
        value: String,
        debugBuild: Boolean,
    ): HttpUrl {
        val url = value.toHttpUrlOrNull() ?: throw ApiException.Configuration("EVS API base URL is invalid")
        if (url.username.isNotEmpty() || url.password.isNotEmpty()) {
            throw ApiException.Configuration("EVS API base URL must not contain credentials")
        }
        if (url.query != null || url.fragment != null) {
            throw ApiException.Configuration("EVS API base URL must not contain query or fragment")
        }
        val secure = url.scheme == "https"
        // Cleartext is only tolerated for local hosts in debug builds.
        val debugLocal = debugBuild && url.scheme == "http" && url.host in debugCleartextHosts
        if (!secure && !debugLocal) throw ApiException.InsecureEndpoint(url.redact())
        // A trailing slash keeps relative paths under the base: with path /api, resolving v1 would
        // give /v1 instead of /api/v1. A bare host already has path / and is returned unchanged.
        return if (url.encodedPath.endsWith('/')) {
            url
        } else {
            (url.toString() + "/").toHttpUrlOrNull()
                ?: throw ApiException.Configuration("EVS API base URL is invalid")
        }
    }
}
