/*
 * Serializable attestation record: PEM certificate chain, security level and StrongBox flags.
 */
package app.branorel.central.platform.device

import kotlinx.serialization.Serializable

@Serializable
data class DeviceAttestationEvidence(
    val challengeRequestedAtGeneration: Boolean,
    val certificateChainPem: List<String>,
    val securityLevel: String,
    val strongBoxBacked: Boolean,
    val fallbackReason: String? = null,
)
