/*
 * Builds the request a device sends to register, from an enrollment secret, a name and a
 * server-issued enrollment challenge. create checks the name and expiry, then strictly decodes the
 * Base64URL challenge. It gets the identity from the identity store and has the store sign a proof
 * built from the challenge and the identity's key ids. It then packs the public keys, attestation
 * evidence and optional hardware identity into a RegisterDeviceRequest. Nested finally blocks zero
 * the decoded challenge and proof bytes on every exit path.
 */
package app.branorel.central.platform.device

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.time.Instant
import java.util.Base64
import java.util.Locale

internal class DeviceRegistrationRequestFactory(
  private val identityStore: DeviceIdentityStore,
  private val hardwareIdentityProvider: () -> DeviceHardwareIdentity? = { null },
) {
  @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
  fun create(
    enrollmentSecret: String,
    name: String,
    appVersion: String? = null,
    enrollmentChallenge: DeviceEnrollmentChallenge,
  ): RegisterDeviceRequest {
    // Rejects empty names and names over 80 characters with IllegalArgumentException before any
    // key work starts.
    require(name.length in 1..MAX_DEVICE_NAME_LENGTH) {
      "Device name must contain 1..$MAX_DEVICE_NAME_LENGTH characters"
    }
    // expiresAt must parse as an ISO-8601 instant, and a challenge expiring exactly now already
    // counts as expired.
    require(Instant.parse(enrollmentChallenge.expiresAt).isAfter(Instant.now())) {
      "Enrollment challenge is expired"
    }
    val challengeBytes = decodeBase64Url(enrollmentChallenge.challenge)
    // The outer try starts right after decoding, so the challenge bytes are zeroed even when the
    // size check below fails.
    try {
      require(challengeBytes.size in MIN_CHALLENGE_BYTES..MAX_CHALLENGE_BYTES) {
        "Enrollment challenge has an invalid size"
      }
      val identity = identityStore.getOrCreate(challengeBytes)
      val proof = enrollmentProof(enrollmentChallenge.challenge, identity)
      try {
        val signature = identityStore.signChallenge(proof)
        // No request is built if the store signed with a key other than the identity's, so the
        // proof and advertised key id always agree.
        require(signature.keyId == identity.deviceIdentityKeyId) { "Proof signature key does not match the identity" }
        return RegisterDeviceRequest(
          enrollmentSecret = enrollmentSecret,
          challengeId = enrollmentChallenge.id,
          challenge = enrollmentChallenge.challenge,
          proofSignature = BASE64_URL_ENCODER.encodeToString(signature.bytes),
          name = name,
          signingPublicKey = identity.signingPublicKeyPem,
          encryptionPublicKey = identity.encryptionPublicKeyPem,
          deviceIdentityKeyId = identity.deviceIdentityKeyId,
          deviceKeyId = identity.deviceKeyId,
          signingAttestation = identity.signingAttestation.toContract(identity.signingKey),
          encryptionAttestation = identity.encryptionAttestation.toContract(identity.encryptionKey),
          hardwareIdentity = hardwareIdentityProvider(),
          appVersion = appVersion,
        )
      } finally {
        // Wipe the signed proof from memory once it is no longer needed.
        proof.fill(0)
      }
    } finally {
      challengeBytes.fill(0)
    }
  }

  private fun decodeBase64Url(value: String): ByteArray {
    require(BASE64_URL.matches(value)) { "Enrollment challenge is not Base64URL" }
    val decoded = runCatching { BASE64_URL_DECODER.decode(value) }
      .getOrElse { throw IllegalArgumentException("Enrollment challenge is not Base64URL") }
    // Re-encoding must give back the input, so a string with nonzero unused trailing bits, which
    // decodes to the same bytes, is refused.
    require(BASE64_URL_ENCODER.encodeToString(decoded) == value) {
      "Enrollment challenge is not canonical Base64URL"
    }
    return decoded
  }

  // Newline-joined UTF-8 of a fixed tag, the encoded challenge and both key ids; whoever checks
  // the signature must rebuild these bytes in exactly this order.
  private fun enrollmentProof(challenge: String, identity: DeviceIdentity): ByteArray =
    listOf(
      "branorel.device-enrollment/v1",
      challenge,
      identity.deviceIdentityKeyId,
      identity.deviceKeyId,
    )
      .joinToString("\n")
      .toByteArray(Charsets.UTF_8)

  private fun DeviceKeyAttestationEvidence.toContract(metadata: DeviceKeyMetadata): DeviceAttestationEvidence =
    DeviceAttestationEvidence(
      challengeRequestedAtGeneration = challengeRequestedAtGeneration,
      certificateChainPem = certificateChainPem,
      securityLevel = metadata.securityLevel.name.lowercase(Locale.ROOT),
      strongBoxBacked = metadata.strongBoxBacked,
      fallbackReason = metadata.strongBoxFallbackReason,
    )

  private companion object {
    const val MAX_DEVICE_NAME_LENGTH = 80
    const val MIN_CHALLENGE_BYTES = 16
    const val MAX_CHALLENGE_BYTES = 128
    private val BASE64_URL = Regex("^[A-Za-z0-9_-]+$")
    private val BASE64_URL_ENCODER = Base64.getUrlEncoder().withoutPadding()
    private val BASE64_URL_DECODER = Base64.getUrlDecoder()
  }
}
