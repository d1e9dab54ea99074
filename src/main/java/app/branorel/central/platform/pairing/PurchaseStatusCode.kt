/*
 * Lists the purchase session states and turns a wire string into one of them.
 */
package app.branorel.central.platform.pairing

enum class PurchaseStatusCode {
    CREATED,
    USER_AUTHENTICATED,
    CHECKOUT_CREATED,
    PAID_PENDING_FULFILLMENT,
    FULFILLING,
    FULFILLED,
    FULFILLMENT_FAILED,
    EXPIRED,
    CANCELED,
    UNKNOWN,
    ;

    companion object {
        /**
         * Matching ignores case, so "fulfilled" gives FULFILLED; any string with no match gives
         * UNKNOWN.
         */
        fun fromWire(value: String): PurchaseStatusCode = entries.firstOrNull {
            it.name.equals(value, ignoreCase = true)
        } ?: UNKNOWN
    }
}
