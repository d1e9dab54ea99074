/*
 * Defines the closed set of sound presets, each carrying a label, so callers can switch
 * exhaustively over the three variants.
 */
package app.branorel.central.audio

sealed interface AudioPreset {
    val label: String

    data class Crank(override val label: String, val dir: String) : AudioPreset

    data class EngProfile(override val label: String, val path: String) : AudioPreset

    /**
     * memorySource is optional and defaults to null.
     */
    data class Samples(
        override val label: String,
        val dir: String,
        val memorySource: (() -> ByteArray?)? = null,
    ) : AudioPreset {
        // Set at runtime; not part of equals/hashCode/copy.
        @Volatile internal var runtimeManifest: String? = null
    }
}
