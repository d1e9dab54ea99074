/*
 * Converts a raw trip reading in tenths of a unit into kilometres, returning null for sentinels
 * and implausible results.
 */
package app.branorel.central.byd

/** Trip-window mileage decode — isolated so it is unit-testable. */
object TripMileage {
    private const val KM_PER_MILE = 1.60934
    const val MILES = 2                          // unit code for miles
    private const val RAW_MAX = 10_000_000.0     // beyond any plausible window -> treat as sentinel

    /**
     * Decode the trip mileage into kilometres, or null when the raw value is a sentinel.
     * raw is tenths of the display unit; a negative / non-finite / >= RAW_MAX value is
     * treated as a sentinel and not rendered as mileage.
     */
    fun kilometers(raw: Double?, unitCode: Int?): Float? {
        if (raw == null) return null
        if (raw.isInfinite() || raw.isNaN() || raw < 0.0 || raw >= RAW_MAX) return null
        val unitValue = raw / 10.0
        // Any unit code other than MILES, including null, is taken as kilometres; raw 125 with
        // MILES gives 12.5 × 1.60934 ≈ 20.12 km.
        val km = if (unitCode == MILES) unitValue * KM_PER_MILE else unitValue
        return if (km in 0.0..1_000_000.0) km.toFloat() else null
    }
}
