/*
 * Builds the purchase QR link by resolving a created session's relative path against the web base
 * URL. The base, the path shape, the resolved origin and the token are checked in turn, and every
 * failure throws IllegalArgumentException.
 */
package app.branorel.central.platform.pairing

import java.net.URI

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun purchaseQrUrl(webBaseUrl: String, session: SessionCreated): String {
    val base = requireNotNull(webBaseUrl.toHttpUrlOrNull()) {
        "EVS web base URL is invalid"
    }
    require(base.scheme == "https") { "EVS web base URL must use HTTPS" }
    require(base.username.isEmpty() && base.password.isEmpty()) {
        "EVS web base URL must not contain credentials"
    }
    require(base.query == null && base.fragment == null) {
        "EVS web base URL must not contain query or fragment"
    }

    val relative = try {
        URI(session.path)
    } catch (t: Throwable) {
        // Rethrows parse errors so callers only see IllegalArgumentException.
        throw IllegalArgumentException("Purchase path is invalid", t)
    }
    require(!relative.isAbsolute && relative.rawAuthority == null && relative.fragment == null) {
        "Purchase path must be relative to the EVS website"
    }
    // Compares only the path, so id abc needs exactly /purchase/abc, and a query string is still
    // allowed.
    require(relative.path == "/purchase/${session.id}") {
        "Purchase path does not match the created session"
    }

    val resolved = requireNotNull(base.resolve(session.path)) {
        "Purchase path could not be resolved"
    }
    // Rechecks the origin after resolution, so the link cannot leave the base site.
    require(
        resolved.scheme == base.scheme &&
            resolved.host == base.host &&
            resolved.port == base.port,
    ) {
        "Purchase path must stay on the EVS website"
    }
    // Ensures the token embedded in the path matches the session's token.
    require(resolved.queryParameter("token") == session.token) {
        "Purchase path token does not match the created session"
    }
    return resolved.toString()
}
