/*
 * Pairs a device's signing and encryption keys, each given as PEM text with its own metadata and
 * attestation evidence, plus two separate key identifiers.
 */
package app.branorel.central.platform.device

data class DeviceIdentity(
    val signingPublicKeyPem: String,
    val encryptionPublicKeyPem: String,
    val deviceIdentityKeyId: String,
    val deviceKeyId: String,
    val signingKey: DeviceKeyMetadata,
    val encryptionKey: DeviceKeyMetadata,
    val signingAttestation: DeviceKeyAttestationEvidence,
    val encryptionAttestation: DeviceKeyAttestationEvidence,
)
