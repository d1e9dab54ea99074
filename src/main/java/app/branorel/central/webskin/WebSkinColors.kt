/*
 * Holds five named hex color slots with defaults, each readable and replaceable by slot name.
 * Changes always return a new copy. Values written through with or patched are normalized first,
 * so they are stored as lowercase "#rrggbb".
 */
package app.branorel.central.webskin

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.text.Regex

data class WebSkinColors(
    val primary: String = "#36d6ff",
    val secondary: String = "#ff7a1a",
    val danger: String = "#ff2d3d",
    val background: String = "#05070a",
    val rpm: String = "#36d6ff",
) {
    operator fun get(slot: String): String? = when (slot) {
        "primary" -> primary
        "secondary" -> secondary
        "danger" -> danger
        "background" -> background
        "rpm" -> rpm
        else -> null
    }

    /**
     * Returns null if the hex is invalid or the slot is unknown. For example, with("rpm", "
     * #ABCDEF ") sets rpm to "#abcdef".
     */
    fun with(slot: String, hex: String): WebSkinColors? {
        val value = normalizeHexColor(hex) ?: return null
        return when (slot) {
            "primary" -> copy(primary = value)
            "secondary" -> copy(secondary = value)
            "danger" -> copy(danger = value)
            "background" -> copy(background = value)
            "rpm" -> copy(rpm = value)
            else -> null
        }
    }

    fun patched(patch: JsonObject, lenient: Boolean = false): WebSkinColors? {
        var colors = this
        for ((slot, item) in patch) {
            val hex = (item as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
            // In strict mode the first non-string value, invalid hex or unknown slot rejects the
            // whole patch. In lenient mode such an entry is skipped and the rest still apply. An
            // empty patch returns the colors unchanged.
            colors = hex?.let { colors.with(slot, it) } ?: if (lenient) continue else return null
        }
        return colors
    }

    /**
     * The !! holds because get handles every name in SLOTS.
     */
    fun toJson(): JsonObject = JsonObject(SLOTS.associateWith { JsonPrimitive(get(it)!!) })

    companion object {
        val SLOTS = listOf("primary", "secondary", "danger", "background", "rpm")
        private val HEX = Regex("^#[0-9a-fA-F]{6}$")

        // Surrounding whitespace is trimmed, and exactly six hex digits must follow '#', so "#fff"
        // and "#ffffffff" are rejected.
        fun normalizeHexColor(value: String): String? = value.trim().takeIf { HEX.matches(it) }?.lowercase()
    }
}
