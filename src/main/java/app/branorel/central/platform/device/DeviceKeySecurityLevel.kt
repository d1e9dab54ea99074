/*
 * Lists the security levels a device key can report, including UNKNOWN.
 */
package app.branorel.central.platform.device

enum class DeviceKeySecurityLevel {
    STRONGBOX,
    TRUSTED_ENVIRONMENT,
    SOFTWARE,
    UNKNOWN,
}
