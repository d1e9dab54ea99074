/*
 * Maps an economy-device operation code and an eco indicator to a drive mode, using comparison
 * codes that the caller passes in.
 */
package app.branorel.central.byd

/**
 * Pure resolver for [DriveMode] from EconomyDevice state. No Android deps —
 * unit-testable.
 *
 * Mapping:
 *   - operation == sportCode → SPORT
 *   - operation == economyCode:
 *       -> ECO    when the eco indicator equals ecoOn or [ECO_LAMP_ON]
 *       -> NORMAL otherwise (including an unknown indicator)
 *   - any other operation → UNKNOWN
 *   - operation absent → null (caller holds previous)
 */
object DriveModeResolver {

    /** Eco indicator value that also counts as ECO-on. */
    const val ECO_LAMP_ON = 8353

    fun resolve(operation: Int?, ecoIndicator: Int?, sportCode: Int, economyCode: Int, ecoOn: Int): DriveMode? {
        // Null signals that there is no reading, which is distinct from UNKNOWN for an
        // unrecognised code.
        val op = operation ?: return null
        return when (op) {
            // If sportCode equals economyCode, SPORT wins because this branch is checked first.
            sportCode -> DriveMode.SPORT
            // With ecoOn = 1, an indicator of 1 or ECO_LAMP_ON gives ECO, while null gives NORMAL.
            economyCode -> if (ecoIndicator == ecoOn || ecoIndicator == ECO_LAMP_ON) DriveMode.ECO else DriveMode.NORMAL
            else -> DriveMode.UNKNOWN
        }
    }
}
