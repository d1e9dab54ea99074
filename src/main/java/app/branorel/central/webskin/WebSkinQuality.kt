/*
 * Data-quality levels, each paired with its lowercase wire string.
 */
package app.branorel.central.webskin

internal enum class WebSkinQuality(val wire: String) {
    REAL("real"), ESTIMATED("estimated"), SIMULATED("simulated"),
    UNKNOWN("unknown"), STALE("stale"), UNAVAILABLE("unavailable")
}
