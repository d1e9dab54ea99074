/*
 * Gear-lever positions with one-letter labels, decoded from raw codes.
 */
package app.branorel.central.byd

/**
 * Gear-lever position (0=N, 1=R, 2=D, 3=P). Separate from drive *mode*
 * (ECO/NORMAL/SPORT).
 */
enum class GearPosition(val label: String) {
    PARK("P"),
    REVERSE("R"),
    NEUTRAL("N"),
    DRIVE("D"),
    UNKNOWN("?");

    companion object {
        /**
         * The codes do not follow declaration order: 0 gives NEUTRAL even though PARK is declared
         * first.
         */
        fun fromCode(code: Int): GearPosition = when (code) {
            0 -> NEUTRAL
            1 -> REVERSE
            2 -> DRIVE
            3 -> PARK
            else -> UNKNOWN
        }
    }
}
