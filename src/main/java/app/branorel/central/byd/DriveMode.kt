/*
 * Drive modes with display labels; raw codes are decoded through fromCode.
 */
package app.branorel.central.byd

/** BYD drive modes. */
enum class DriveMode(val label: String) {
    ECO("ECO"),
    NORMAL("NORMAL"),
    SPORT("SPORT"),
    UNKNOWN("?");

    companion object {
        /** Decode a raw mode code: 1 = NORMAL, 2 = SPORT, anything else UNKNOWN. */
        fun fromCode(code: Int): DriveMode = when (code) {
            // No code maps to ECO here; ECO comes only from DriveModeResolver.
            1 -> NORMAL
            2 -> SPORT
            else -> UNKNOWN
        }
    }
}
