/*
 * Lifecycle states published as platformStatus, covering loading, offline, pairing and purchase
 * phases.
 */
package app.branorel.central.platform

enum class PlatformStatusCode {
    LOADING, READY, OFFLINE, PAIRING_PENDING, PAIRING_COMPLETED,
    PURCHASE_PENDING, PURCHASE_COMPLETED
}
