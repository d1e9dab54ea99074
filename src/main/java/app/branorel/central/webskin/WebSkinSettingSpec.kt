/*
 * Describes each user-adjustable skin setting as a whitelist of allowed JSON values, plus a reader
 * and a writer over the immutable WebSkinSettings. A caller finds a spec by key in byKey, uses
 * read to show the current value, and uses write to apply a chosen one. write returns a new
 * settings copy, or null when the value is not allowed. It checks the incoming element against
 * options and passes the matching option, not the caller's element, to apply.
 */
package app.branorel.central.webskin

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Uma configuração ajustável de WebSkinSettings: chave, valores permitidos
 * (`options`, já tipados como JsonPrimitive), leitura do valor atual e
 * gravação de um valor escolhido.
 */
class WebSkinSettingSpec private constructor(
    val key: String,
    val options: List<JsonPrimitive>,
    val read: (WebSkinSettings) -> JsonPrimitive,
    private val apply: (WebSkinSettings, JsonPrimitive) -> WebSkinSettings,
) {
    // Grava por valor declarado: o valor recebido precisa casar com uma das
    // options tipadas (string≠número). Valor fora das options devolve null,
    // nunca erro.
    val write: (WebSkinSettings, JsonElement) -> WebSkinSettings? = w@{ settings, value ->
        val primitive = value as? JsonPrimitive ?: return@w null
        // Only the matched option reaches apply, so the setters never have to validate input
        // themselves.
        val option = options.firstOrNull { it.matches(primitive) } ?: return@w null
        apply(settings, option)
    }

    /**
     * rpmScale offers "auto" followed by 6000 through 12000, eight values in all. It reads as
     * "auto" when rpmScale is null and stores null when the matched option is that string.
     * speedMax offers fifteen values from 120 to 400. The remaining specs offer two strings each
     * and copy the matched content.
     */
    companion object {
        private fun JsonPrimitive.matches(value: JsonPrimitive): Boolean =
            if (isString) {
                // A string option matches only a string with identical content, so
                // JsonPrimitive("8000") never matches the numeric 8000 option.
                value.isString && content == value.content
            } else {
                // Numeric options match non-string primitives with the same int value:
                // JsonPrimitive(8000) matches 8000. A JsonNull matches nothing here, because its
                // intOrNull is null.
                !value.isString && intOrNull != null && intOrNull == value.intOrNull
            }

        /**
         * Wraps plain strings as string-typed primitives, which is what makes them match only
         * string values.
         */
        private fun choices(vararg values: String): List<JsonPrimitive> = values.map { JsonPrimitive(it) }

        // rpmScale aceita "auto" (null) ou 6000..12000 em passos de 1000.
        val all: List<WebSkinSettingSpec> =
            listOf(
                WebSkinSettingSpec(
                    key = "rpmScale",
                    options = listOf(JsonPrimitive("auto")) + (6000..12000 step 1000).map { JsonPrimitive(it) },
                    read = { settings -> settings.rpmScale?.let { JsonPrimitive(it) } ?: JsonPrimitive("auto") },
                    apply = { settings, value -> settings.copy(rpmScale = if (value.isString) null else value.intOrNull) },
                ),
                WebSkinSettingSpec(
                    key = "speedMax",
                    options = (120..400 step 20).map { JsonPrimitive(it) },
                    read = { settings -> JsonPrimitive(settings.speedMax) },
                    apply = { settings, value -> settings.copy(speedMax = value.intOrNull ?: settings.speedMax) },
                ),
                WebSkinSettingSpec(
                    key = "iconStyle",
                    options = choices("mono", "color"),
                    read = { settings -> JsonPrimitive(settings.iconStyle) },
                    apply = { settings, value -> settings.copy(iconStyle = value.contentOrNull ?: settings.iconStyle) },
                ),
                WebSkinSettingSpec(
                    key = "speedUnit",
                    options = choices("kmh", "mph"),
                    read = { settings -> JsonPrimitive(settings.speedUnit) },
                    apply = { settings, value -> settings.copy(speedUnit = value.contentOrNull ?: settings.speedUnit) },
                ),
                WebSkinSettingSpec(
                    key = "temperatureUnit",
                    options = choices("c", "f"),
                    read = { settings -> JsonPrimitive(settings.temperatureUnit) },
                    apply = { settings, value -> settings.copy(temperatureUnit = value.contentOrNull ?: settings.temperatureUnit) },
                ),
                WebSkinSettingSpec(
                    key = "powerUnit",
                    options = choices("kw", "cv"),
                    read = { settings -> JsonPrimitive(settings.powerUnit) },
                    apply = { settings, value -> settings.copy(powerUnit = value.contentOrNull ?: settings.powerUnit) },
                ),
                WebSkinSettingSpec(
                    key = "motion",
                    options = choices("smooth", "instant"),
                    read = { settings -> JsonPrimitive(settings.motion) },
                    apply = { settings, value -> settings.copy(motion = value.contentOrNull ?: settings.motion) },
                ),
            )

        /**
         * The keys in all are distinct, so each maps to exactly one spec. An unknown key gives
         * null from get.
         */
        val byKey: Map<String, WebSkinSettingSpec> = all.associateBy { it.key }
    }
}
