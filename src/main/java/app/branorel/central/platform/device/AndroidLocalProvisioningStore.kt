/*
 * Maps LocalProvisioningStore onto the shared offline-state document. read returns null unless the
 * provisioned flag is set, even when a device id remains.
 */
package app.branorel.central.platform.device

import android.content.Context

/** Non-secret local provisioning binding, stored apart from the auth tokens. */
class AndroidLocalProvisioningStore(context: Context) : LocalProvisioningStore {
    private val offlineState = AndroidOfflineStateStore(context)

    override fun read(): LocalProvisioningState? {
        val state = offlineState.read()
        return if (!state.provisioned) null else LocalProvisioningState(state.deviceId)
    }

    override fun markProvisioned(deviceId: String) {
        offlineState.markProvisioned(deviceId)
    }

    override fun clear() {
        offlineState.clearProvisioning()
    }
}
