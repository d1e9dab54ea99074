/*
 * Device id returned by LocalProvisioningStore.read, with isProvisioned fixed true.
 */
package app.branorel.central.platform.device

data class LocalProvisioningState(
    val deviceId: String = "",
) {
    val isProvisioned: Boolean = true
}
