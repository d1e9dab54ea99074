/*
 * Holds a device's registration data: enrollment secret, challenge and proof signature, public
 * keys with key IDs, attestation evidence for each key, and optional hardware and app details.
 */
package app.branorel.central.platform.device

import kotlinx.serialization.Serializable

/**
 * Because hardwareIdentity and appVersion default to null, kotlinx.serialization lets input omit
 * them.
 */
@Serializable
data class RegisterDeviceRequest(
    val enrollmentSecret: String,
    val challengeId: String,
    val challenge: String,
    val proofSignature: String,
    val name: String,
    val signingPublicKey: String,
    val encryptionPublicKey: String,
    val deviceIdentityKeyId: String,
    val deviceKeyId: String,
    val signingAttestation: DeviceAttestationEvidence,
    val encryptionAttestation: DeviceAttestationEvidence,
    val hardwareIdentity: DeviceHardwareIdentity? = null,
    val appVersion: String? = null
)
