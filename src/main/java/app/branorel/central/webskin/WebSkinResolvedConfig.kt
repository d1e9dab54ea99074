/*
 * Builds the final runtime configuration for one skin and turns it into the `config` message the
 * skin receives. resolve runs first, laying the user's per-skin overrides over the manifest
 * defaults. toJson then serialises that result: manifest identity and canvas size go under `skin`,
 * with the resolved settings and colors beside them.
 */
package app.branorel.central.webskin

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// Configuração final de um skin para o runtime: defaults do manifesto
// com overrides do usuário aplicados.
data class WebSkinResolvedConfig(
    val manifest: WebSkinManifest,
    val settings: WebSkinSettings,
    val colors: WebSkinColors,
) {
    /**
     * Serializa a mensagem `config` enviada ao skin. `animationMs` fica
     * limitado a 0..1000; `viewport` só entra quando válido.
     */
    fun toJson(
        viewport: WebSkinViewport? = null,
        animationMillis: Int = WebSkinContract.DEFAULT_ANIMATION_MILLIS,
        locale: String = WebSkinContract.DEFAULT_LOCALE,
    ): String =
        buildJsonObject {
            put("type", JsonPrimitive("config"))
            put("v", JsonPrimitive(WebSkinContract.PROTOCOL_VERSION))
            // Out-of-range durations are clamped rather than rejected, so 5000 becomes 1000 and
            // -20 becomes 0.
            put("animationMs", JsonPrimitive(animationMillis.coerceIn(0, WebSkinContract.MAX_ANIMATION_MILLIS)))
            put("locale", JsonPrimitive(locale))
            put(
                "skin",
                buildJsonObject {
                    put("id", JsonPrimitive(manifest.id))
                    put("name", JsonPrimitive(manifest.name))
                    put("version", JsonPrimitive(manifest.version))
                    put(
                        "canvas",
                        buildJsonObject {
                            put("width", JsonPrimitive(manifest.canvasWidth))
                            put("height", JsonPrimitive(manifest.canvasHeight))
                        },
                    )
                },
            )
            // The resolved values go out here, possibly overridden, rather than the raw manifest
            // defaults, and each type serialises them through its own toJson.
            put("settings", settings.toJson())
            put("colors", colors.toJson())
            // With no viewport, or one that fails isValid, the key is left out entirely, so the
            // skin sees no `viewport` field at all instead of a null.
            if (viewport != null && viewport.isValid) {
                put(
                    "viewport",
                    buildJsonObject {
                        put("width", JsonPrimitive(viewport.width))
                        put("height", JsonPrimitive(viewport.height))
                    },
                )
            }
        }.toString()

    companion object {
        /**
         * Monta a config final a partir do manifesto e dos overrides do
         * usuário para o skin, no formato
         * `{"settings": {...}, "colors": {...}}`. Partes ausentes ou que não
         * são objeto usam o default do manifesto. null devolve somente os
         * defaults do manifesto.
         */
        fun resolve(
            manifest: WebSkinManifest,
            userOverrides: JsonObject?,
        ): WebSkinResolvedConfig {
            // The `as?` cast returns null when `settings` is missing, JSON null, or not an object
            // (an array or a string, for example), and the manifest default is then kept
            // unchanged. A null userOverrides ends both lookups the same way.
            val settingsOverrides = userOverrides?.get("settings") as? JsonObject
            val colorsOverrides = userOverrides?.get("colors") as? JsonObject
            // Settings and colors fall back independently, so overrides that hold only a valid
            // `colors` object still keep the manifest settings.
            return WebSkinResolvedConfig(
                manifest = manifest,
                settings =
                    settingsOverrides?.let { manifest.settings.patched(it, true) }
                        ?: manifest.settings,
                colors =
                    colorsOverrides?.let { manifest.colors.patched(it, true) }
                        ?: manifest.colors,
            )
        }
    }
}
