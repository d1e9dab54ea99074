/*
 * Holds one skin's display settings with their defaults and turns them into a JSON object. It also
 * applies a client's JSON patch key by key through the write functions in
 * WebSkinSettingSpec.byKey, where a null result means the key or value was refused.
 */
package app.branorel.central.webskin

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * One skin's settings, fully defaulted. Every method does value work only.
 */
data class WebSkinSettings(
    val rpmScale: Int? = null, // null is serialized as "auto"
    val speedMax: Int = 240,
    val iconStyle: String = "mono",
    val speedUnit: String = "kmh",
    val temperatureUnit: String = "c",
    val powerUnit: String = "kw",
    val motion: String = "smooth",
) {
    /** All settings as one JSON object; a null [rpmScale] is written as `"auto"`. */
    fun toJson(): JsonObject = buildJsonObject {
        put("rpmScale", rpmScale?.let { JsonPrimitive(it) } ?: JsonPrimitive("auto"))
        put("speedMax", JsonPrimitive(speedMax))
        put("iconStyle", JsonPrimitive(iconStyle))
        put("speedUnit", JsonPrimitive(speedUnit))
        put("temperatureUnit", JsonPrimitive(temperatureUnit))
        put("powerUnit", JsonPrimitive(powerUnit))
        put("motion", JsonPrimitive(motion))
    }

    /**
     * [WebSkinSettings] with [patch] applied through each key's
     * [WebSkinSettingSpec] write. [lenient] skips unknown keys and invalid
     * values; otherwise any of them makes the result null.
     */
    fun patched(
        patch: JsonObject,
        lenient: Boolean = false,
    ): WebSkinSettings? {
        var settings = this
        for ((key, value) in patch) {
            // Each write starts from the settings left by the keys before it. A key with no spec
            // in byKey also gives null here.
            val next = WebSkinSettingSpec.byKey[key]?.write?.invoke(settings, value)
            if (next == null) {
                if (!lenient) {
                    // In strict mode the first refused entry throws away every earlier key of the
                    // same patch, because only the local copy had changed so far.
                    return null
                }
                continue
            }
            settings = next
        }
        return settings
    }
}
