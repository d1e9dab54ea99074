/*
 * Checks a skin manifest given as a JSON string and turns it into a WebSkinManifest or a failure
 * reason. parse checks fields in a fixed order and returns at the first failure, so only one
 * reason is ever reported. isSafeEntry and the private string helper support those checks.
 */
package app.branorel.central.webskin

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

internal object WebSkinManifestParser {
    private val SEMVER = Regex("^\\d+\\.\\d+\\.\\d+(?:[-+][0-9A-Za-z.-]+)?$")
    private val ENTRY_SEGMENT = Regex("^[A-Za-z0-9_][A-Za-z0-9_.-]*$")

    fun parse(json: String, expectedId: String): WebSkinManifestResult {
        // A parse exception and a top-level value that is not an object, such as an array, both
        // give the same result.
        val root = runCatching { Json.parseToJsonElement(json) as? JsonObject }.getOrNull()
            ?: return invalid("JSON inválido")
        if (root.string("schema") != "branorel.skin/v1") return invalid("schema não suportado")
        val id = root.string("id") ?: return invalid("id ausente")
        if (!WebSkinContract.SKIN_ID_PATTERN.matches(id)) return invalid("id fora do padrão")
        if (id != expectedId) return invalid("id difere da pasta")
        // The name is trimmed before the checks, so "  Neon  " becomes "Neon", a blank name fails,
        // and the limit is 60 characters.
        val name = root.string("name")?.trim()
            ?.takeIf { it.isNotEmpty() && it.length <= 60 } ?: return invalid("nome inválido")
        val version = root.string("version")?.takeIf(SEMVER::matches)
            ?: return invalid("versão inválida")
        val entry = root.string("entry")?.takeIf(::isSafeEntry) ?: return invalid("entry inválida")
        val canvas = root["canvas"] as? JsonObject ?: return invalid("canvas ausente")
        // Fractional values such as 800.5 fail. Both range bounds are inclusive.
        val width = (canvas["width"] as? JsonPrimitive)?.intOrNull
            ?.takeIf { it in 320..3840 } ?: return invalid("largura do canvas inválida")
        val height = (canvas["height"] as? JsonPrimitive)?.intOrNull
            ?.takeIf { it in 120..2160 } ?: return invalid("altura do canvas inválida")
        // If colors or settings is absent, the defaults are used. If it is present but not an
        // object, or patched returns null, the whole manifest is rejected.
        val colors = root["colors"]?.let { element ->
            val patch = element as? JsonObject ?: return invalid("cores inválidas")
            WebSkinColors().patched(patch) ?: return invalid("cores inválidas")
        } ?: WebSkinColors()
        val settings = root["settings"]?.let { element ->
            val patch = element as? JsonObject ?: return invalid("ajustes inválidos")
            WebSkinSettings().patched(patch) ?: return invalid("ajustes inválidos")
        } ?: WebSkinSettings()
        return WebSkinManifestResult.Valid(
            WebSkinManifest(
                id = id,
                name = name,
                version = version,
                author = root.string("author"),
                entry = entry,
                canvasWidth = width,
                canvasHeight = height,
                colors = colors,
                settings = settings,
            ),
        )
    }

    /**
     * Entry must be a relative .html path. Each slash-separated segment must match ENTRY_SEGMENT,
     * so "views/main.html" passes, while "../x.html", "a//b.html" (empty segment) and "C:x.html"
     * fail.
     */
    internal fun isSafeEntry(entry: String): Boolean = entry.isNotEmpty() && entry.length <= 200 &&
        !entry.startsWith("/") && "\\" !in entry && ":" !in entry &&
        entry.split("/").all { it != "." && it != ".." && ENTRY_SEGMENT.matches(it) } &&
        entry.endsWith(".html")

    /**
     * Gives null for a missing key, a nested value, a number or a boolean, so "version": 1 counts
     * as absent.
     */
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content

    private fun invalid(reason: String) = WebSkinManifestResult.Invalid(reason)
}
