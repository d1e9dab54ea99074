/*
 * Maps wire state strings onto a fixed set of pairing statuses.
 */
package app.branorel.central.platform.pairing

/** Status codes for the purchase/pairing flow. */
enum class PairingStatusCode {
    PENDING, CLAIMED, AUTHENTICATED, AUTHORIZED, COMPLETING, COMPLETED,
    EXPIRED, CANCELED, UNKNOWN;

    companion object {
        /**
         * Matches names ignoring case, so "completed" gives COMPLETED, and any unmatched string
         * gives UNKNOWN.
         */
        fun fromWire(value: String): PairingStatusCode =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: UNKNOWN
    }
}
