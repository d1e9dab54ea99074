/*
 * Lifecycle states published as status, covering loading, offline, pairing and purchase phases
 * and a failed operation (ERROR).
 */
package app.branorel.central.platform

enum class PlatformStatusCode {
    LOADING, READY, OFFLINE, PAIRING_PENDING, PAIRING_COMPLETED,
    PURCHASE_PENDING, PURCHASE_COMPLETED, ERROR
}
