/*
 * Platform error categories: server API errors plus network, configuration, pairing, purchase and
 * unexpected failures.
 */
package app.branorel.central.platform

enum class PlatformErrorCode {
    AUTHENTICATION_REQUIRED,
    FORBIDDEN,
    NOT_FOUND,
    CONFLICT,
    RATE_LIMITED,
    SERVICE_UNAVAILABLE,
    NETWORK,
    CONFIGURATION,
    PAIRING_REQUIRED,
    PURCHASE_FAILED,
    UNEXPECTED
}
