/*
 * Constants shared by the host and its web skins: versions, asset root, origin, timing and size
 * limits, the content security policy, the skin id pattern, and a builder for script calls into
 * window.EVS_HOST.
 */
package app.branorel.central.webskin

import kotlin.text.Regex

object WebSkinContract {
    const val PROTOCOL_VERSION = 1
    const val ASSET_ROOT = "branorel-skins"
    const val ORIGIN_HOST = "skins.branorel.internal"
    const val ORIGIN = "https://$ORIGIN_HOST/"
    const val DEFAULT_LOCALE = "pt-BR"
    const val MANIFEST_SCHEMA = "branorel.skin/v1"
    const val HEARTBEAT_MILLIS = 250L
    /**
     * This equals two heartbeat intervals.
     */
    const val STALE_AFTER_MILLIS = 500L

    const val MIN_FRAME_INTERVAL_MILLIS = 16L

    const val AUDIO_MAX_AGE_MILLIS = 1_000L
    const val AUDIO_WAVE_POINTS = 64

    const val DEFAULT_ANIMATION_MILLIS = 120
    const val MAX_ANIMATION_MILLIS = 1_000
    const val MAX_VIEWPORT_PX = 16_384

    /**
     * Only same-origin scripts and fonts are allowed. Styles may also be inline, and images may
     * also be data URLs. Network connections, frames, workers, media, objects and form submissions
     * are all blocked.
     */
    const val CONTENT_SECURITY_POLICY =
        "default-src 'none'; " +
            "script-src 'self'; " +
            "style-src 'self' 'unsafe-inline'; " +
            "img-src 'self' data:; " +
            "font-src 'self'; " +
            "media-src 'none'; " +
            "connect-src 'none'; " +
            "frame-src 'none'; " +
            "worker-src 'none'; " +
            "manifest-src 'none'; " +
            "object-src 'none'; " +
            "base-uri 'none'; " +
            "form-action 'none'"

    /**
     * Ids are 2 to 40 characters long: a lowercase letter or digit first, then lowercase letters,
     * digits or hyphens, so "a" alone fails.
     */
    val SKIN_ID_PATTERN = Regex("^[a-z0-9][a-z0-9-]{1,39}$")

    private val HOST_METHODS = setOf("frame", "lifecycle", "config")

    // Só métodos conhecidos do host podem ser chamados.
    fun hostCall(method: String, jsonArgument: String): String {
        // Any other name throws IllegalArgumentException, so the script never holds an arbitrary
        // method name.
        require(method in HOST_METHODS) { "método do host desconhecido: $method" }
        // U+2028/U+2029 são escapados para não quebrar o script injetado.
        val payload = jsonArgument
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
        // The && guard makes the call a no-op when the page has not defined EVS_HOST. jsonArgument
        // is inserted as script text, so it must be valid JSON.
        return "window.EVS_HOST&&window.EVS_HOST.$method($payload);"
    }
}
