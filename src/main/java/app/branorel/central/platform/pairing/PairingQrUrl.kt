/*
 * Builds the pairing QR link. It validates the HTTPS base URL and the session's relative path,
 * resolves the path against the base, then confirms the result keeps the base origin and the
 * session token.
 */
package app.branorel.central.platform.pairing

import java.net.URI
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal fun pairingQrUrl(
    webBaseUrl: String,
    session: SessionCreated,
): String {
    val base = webBaseUrl.toHttpUrlOrNull() ?: throw IllegalArgumentException("EVS web base URL is invalid")
    require(base.scheme == "https") { "EVS web base URL must use HTTPS" }
    require(base.username.isEmpty() && base.password.isEmpty()) { "EVS web base URL must not contain credentials" }
    require(base.query == null && base.fragment == null) { "EVS web base URL must not contain query or fragment" }

    val serverPath = runCatching { URI(session.path) }
        .getOrElse { throw IllegalArgumentException("Pairing path is invalid", it) }
    require(!serverPath.isAbsolute && serverPath.rawAuthority == null && serverPath.fragment == null) {
        "Pairing path must be relative to the EVS website"
    }
    // For id abc the path must be exactly /pair/abc; a query is still allowed, since it carries
    // the token.
    require(serverPath.path == "/pair/${session.id}") {
        "Pairing path does not match the created session"
    }

    val target = base.resolve(session.path) ?: throw IllegalArgumentException("Pairing path could not be resolved")
    // The origin is compared after resolution too, so the returned string always shares scheme,
    // host and port with the base.
    require(target.scheme == base.scheme && target.host == base.host && target.port == base.port) {
        "Pairing path must stay on the EVS website"
    }
    require(target.queryParameter("token") == session.token) {
        "Pairing path token does not match the created session"
    }
    return target.toString()
}
