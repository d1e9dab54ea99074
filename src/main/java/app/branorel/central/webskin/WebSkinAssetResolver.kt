/*
 * Maps a URL requested by a skin WebView onto a package-relative asset path and a MIME type, or
 * returns null. Checks run in order: origin, raw path, skin id, then the extension lookup that
 * picks the Asset's type.
 */
package app.branorel.central.webskin

import java.net.URI
import java.util.Locale

/** How a web-skin WebView loads its package: real origin, real MIME types, real scripts. */
object WebSkinAssetResolver {

    data class Asset(val path: String, val mimeType: String) {
        val isText: Boolean get() = mimeType.startsWith("text/") || mimeType == "application/json" || mimeType == "image/svg+xml"
    }

    /**
     * Rejects empty segments from doubled or trailing slashes, and "." or "..", because the first
     * character must be a letter, digit or underscore.
     */
    private val segment = Regex("^[A-Za-z0-9_][A-Za-z0-9_.-]*$")
    private val mimeTypes = mapOf(
        "html" to "text/html",
        "js" to "text/javascript",
        "css" to "text/css",
        "json" to "application/json",
        "svg" to "image/svg+xml",
        "png" to "image/png",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "webp" to "image/webp",
        "gif" to "image/gif",
        "woff2" to "font/woff2",
        "woff" to "font/woff",
        "ttf" to "font/ttf",
        "otf" to "font/otf",
    )

    /**
     * Resolve `https://skins.branorel.internal/...` to a safe package-relative path, or `null`
     * for anything that is not plainly a package asset. Precedence: scheme/host/port, then path
     * checks (bails on encoding, traversal, NUL and backslash), then the id segment,
     * then extension → MIME. There is deliberately no directory-guessing shortcut
     * (`.../sdk/touch` will not resolve).
     */
    fun resolve(url: String, skinId: String): Asset? {
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        if (uri.scheme != "https") return null
        // A port of -1 means none was written, so any explicit port, even 443, is rejected. Query
        // and fragment are never read.
        if (uri.host != WebSkinContract.ORIGIN_HOST || uri.port != -1 || uri.rawUserInfo != null) return null

        val rawPath = uri.rawPath ?: return null
        if (rawPath.contains('%') || rawPath.contains('\\') || rawPath.contains('\u0000')) return null

        val segments = rawPath.removePrefix("/").split("/")
        if (segments.size < 2) return null

        val relative = when (segments[0]) {
            "sdk" -> segments
            "skins" -> {
                if (segments.size < 3 || segments[1] != skinId || !WebSkinContract.SKIN_ID_PATTERN.matches(segments[1])) return null
                segments
            }
            else -> return null
        }
        if (relative.any { !segment.matches(it) }) return null

        // For example, /skins/foo/index.html with skinId foo yields
        // branorel-skins/skins/foo/index.html as text/html. /sdk/touch has no extension, so it maps
        // to no type and returns null.
        val extension = relative.last().substringAfterLast('.', "").lowercase(Locale.ROOT)
        val mime = mimeTypes[extension] ?: return null
        return Asset("branorel-skins/" + relative.joinToString("/"), mime)
    }
}
