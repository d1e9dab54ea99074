/*
 * Lease status values, from unknown through active, expiring, expired and revoked.
 */
package app.branorel.central.platform.license

enum class LicenseStatusCode {
    UNKNOWN,
    ACTIVE,
    EXPIRING,
    EXPIRED,
    REVOKED,
}
