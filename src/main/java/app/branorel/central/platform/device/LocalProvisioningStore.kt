/*
 * Contract for reading, recording by device id, and clearing local provisioning.
 */
package app.branorel.central.platform.device

interface LocalProvisioningStore {
    fun read(): LocalProvisioningState?
    fun markProvisioned(deviceId: String)
    fun clear()
}
