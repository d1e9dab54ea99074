/*
 * Carries a key's PEM certificate chain and whether a challenge was requested at generation.
 */
package app.branorel.central.platform.device

data class DeviceKeyAttestationEvidence(
    val challengeRequestedAtGeneration: Boolean,
    val certificateChainPem: List<String>,
)
