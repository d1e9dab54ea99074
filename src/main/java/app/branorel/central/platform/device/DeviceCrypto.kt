/*
 * Validates and encodes device public keys, signs challenges and unwraps data-encryption keys, all
 * as stateless functions on one object. Public keys first go through canonicalPublicKey, and only
 * then through curve or modulus checks. The resulting DER feeds publicKeyId and the PEM helpers.
 * Signing and unwrapping check the inputs and key algorithm first, work on a private copy of the
 * input that is zeroed in a finally block, and validate the output before returning it. Every rule
 * failure is thrown as IllegalArgumentException or IllegalStateException rather than returned as a
 * null or partial result.
 */
package app.branorel.central.platform.device

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.Key
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/**
 * Crypto invariants for device keys.
 *
 * This implementation is intentionally stateless and does not cache key material.
 */
object DeviceCrypto {
    /**
     * Challenge size bounds, inclusive, enforced by requireChallenge; a 15-byte or 4097-byte
     * challenge is rejected before any signing.
     */
    private const val MIN_CHALLENGE_BYTES = 16
    private const val MAX_CHALLENGE_BYTES = 4096
    private const val DER_SEQUENCE = 0x30
    private const val DER_INTEGER = 0x02
    private const val RSA_OAEP_TRANSFORMATION = "RSA/ECB/OAEPPadding"

    /**
     * Passed to cipher.init: SHA-256 as the OAEP digest, MGF1 with SHA-1 as the mask digest, and
     * the default empty label; requireOaepSha256Parameters later reads these three values back
     * from the initialised cipher.
     */
    private val OAEP_SHA256_SPEC = OAEPParameterSpec(
        "SHA-256",
        "MGF1",
        MGF1ParameterSpec.SHA1,
        PSource.PSpecified.DEFAULT,
    )

    /**
     * Parse and return canonical SubjectPublicKeyInfo DER for a NIST P-256 public key.
     */
    fun canonicalEcP256Spki(publicKey: PublicKey): ByteArray {
        // The algorithm name is checked before parsing, so a non-EC key fails with this message
        // instead of a KeyFactory error.
        require(publicKey.algorithm.equals("EC", ignoreCase = true)) {
            "Identity key must use EC"
        }
        val canonical = canonicalPublicKey("EC", publicKey)
        val ecPublicKey = canonical as? ECPublicKey
        // as? yields null if the provider returns some other PublicKey type, and this require
        // rejects that case too.
        require(ecPublicKey != null && ecPublicKey.params.isP256()) {
            "Identity key must use NIST P-256"
        }
        // copyOf returns a fresh array, so a caller that mutates or zeroes the result does not
        // touch the array held here.
        return canonical.encoded.copyOf()
    }

    /**
     * Parse and return canonical SubjectPublicKeyInfo DER for an RSA-3072 public key.
     */
    fun canonicalRsa3072Spki(publicKey: PublicKey): ByteArray {
        require(publicKey.algorithm.equals("RSA", ignoreCase = true)) {
            "DEK key must use RSA"
        }
        val canonical = canonicalPublicKey("RSA", publicKey)
        val rsaPublicKey = canonical as? RSAPublicKey
        // The modulus must be exactly 3072 bits, which is why unwrapDekRsaOaep256 expects 384-byte
        // ciphertext.
        require(
            rsaPublicKey != null &&
                rsaPublicKey.modulus.bitLength() == 3072 &&
                rsaPublicKey.publicExponent == BigInteger.valueOf(65537),
        ) {
            "DEK key must use RSA-3072 with public exponent 65537"
        }
        return canonical.encoded.copyOf()
    }

    /**
     * Return the identity key id (`sha256:` plus hex SHA-256) for an SPKI DER.
     */
    fun publicKeyId(spkiDer: ByteArray): String {
        require(spkiDer.isNotEmpty()) { "SPKI DER must not be empty" }
        val digest = MessageDigest.getInstance("SHA-256").digest(spkiDer)
        try {
            // Each byte is masked to 0..255 and padded to two lowercase hex digits, so 0x0A gives
            // "0a" and -1 gives "ff"; the id is always the 7-character prefix plus 64 hex
            // characters.
            return DEVICE_IDENTITY_KEY_ID_PREFIX + digest.joinToString("") { byte ->
                byte.toInt().and(0xFF).toString(16).padStart(2, '0')
            }
        } finally {
            // The finally runs after the return string is built, so zeroing the digest cannot
            // affect the id.
            digest.fill(0)
        }
    }

    /** Return `PUBLIC KEY` PEM form for a public-key SPKI DER. */
    fun publicKeyPem(spkiDer: ByteArray): String = pem("PUBLIC KEY", spkiDer)

    /** Return `CERTIFICATE` PEM form for an X.509 certificate DER. */
    fun certificatePem(certificateDer: ByteArray): String = pem("CERTIFICATE", certificateDer)

    /** Sign the exact challenge bytes with `SHA256withECDSA`; empty input is invalid. */
    fun signChallengeDer(privateKey: PrivateKey, challenge: ByteArray): ByteArray {
        requireKeyAlgorithm(privateKey, "EC")
        requireChallenge(challenge)
        // Signing a copy lets the finally zero the working bytes without altering the caller's
        // array.
        val input = challenge.copyOf()
        try {
            val signature = Signature.getInstance(ECDSA_SHA256_ALGORITHM)
            signature.initSign(privateKey)
            signature.update(input)
            // The provider's output is checked before return, so a signature not in minimal DER
            // form throws instead of reaching the caller.
            return signature.sign().also(DeviceCrypto::requireCanonicalEcdsaDer)
        } finally {
            input.fill(0)
        }
    }

    /** Unwrap RSA-OAEP-SHA-256 encrypted DEK material and fail closed on policy mismatch. */
    fun unwrapDekRsaOaep256(
        privateKey: PrivateKey,
        wrapped: WrappedDeviceDek,
        expectedDeviceKeyId: String,
    ): ByteArray {
        // These metadata checks run before the private key or cipher is used, so a mismatched
        // algorithm, key id or length fails without any decryption attempt.
        require(wrapped.algorithm == RSA_OAEP_256_ALGORITHM) {
            "Only RSA-OAEP-256 is accepted"
        }
        require(wrapped.deviceKeyId == expectedDeviceKeyId) {
            "Wrapped DEK device key id does not match"
        }
        // 384 is 3072 / 8, the modulus size in bytes.
        require(wrapped.ciphertext.size == RSA_3072_CIPHERTEXT_BYTES) {
            "RSA-3072 ciphertext must be 384 bytes"
        }
        requireKeyAlgorithm(privateKey, "RSA")

        val input = wrapped.ciphertext.copyOf()
        try {
            val cipher = Cipher.getInstance(RSA_OAEP_TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, privateKey, OAEP_SHA256_SPEC)
            // Reads back the provider's effective parameters after init and fails if they differ
            // from OAEP_SHA256_SPEC.
            requireOaepSha256Parameters(cipher)
            val dek = cipher.doFinal(input)
            // If the length check fails, the decrypted bytes are zeroed before the exception
            // propagates; on success the caller owns the returned array.
            return try {
                require(dek.size == DEVICE_DEK_BYTES) {
                    "Unwrapped DEK must be 32 bytes"
                }
                dek
            } catch (throwable: Exception) {
                dek.fill(0)
                throw throwable
            }
        } finally {
            input.fill(0)
        }
    }

    /** Validate DER ECDSA signatures and reject malformed or non-canonical bytes. */
    fun requireCanonicalEcdsaDer(signature: ByteArray) {
        // 8 is the smallest possible form, 30 06 02 01 r 02 01 s.
        require(signature.size in 8..80) { "Invalid DER ECDSA signature length" }
        require(signature[0].toInt() and 0xFF == DER_SEQUENCE) {
            "ECDSA signature must be a DER SEQUENCE"
        }

        val sequenceLength = readDerLength(signature, 1)
        // The SEQUENCE must cover exactly the rest of the array: for a 70-byte signature starting
        // 30 44, 0x44 = 68 equals 70 - 2.
        require(sequenceLength.first == signature.size - sequenceLength.second) {
            "Invalid DER ECDSA SEQUENCE length"
        }

        var cursor = sequenceLength.second
        repeat(2) {
            // The loop reads r and then s; cursor is compared with the size because the first
            // INTEGER may end exactly at the array end.
            require(cursor < signature.size && signature[cursor].toInt() and 0xFF == DER_INTEGER) {
                "ECDSA signature must contain DER INTEGER values"
            }
            val integerLength = readDerLength(signature, cursor + 1)
            // At most 33 value bytes are allowed: a 32-byte value with its top bit set needs one
            // leading 0x00 to stay positive.
            require(
                integerLength.first in 1..33 &&
                    integerLength.second + integerLength.first <= signature.size,
            ) { "Invalid DER ECDSA INTEGER length" }

            val firstValueByte = signature[integerLength.second].toInt() and 0xFF
            require(firstValueByte and 0x80 == 0) { "DER ECDSA INTEGER must be positive" }
            // A leading 0x00 is allowed only when the next byte has its top bit set: 00 80 passes,
            // while 00 7F is rejected as padding.
            if (integerLength.first > 1 && firstValueByte == 0) {
                val secondValueByte = signature[integerLength.second + 1].toInt() and 0xFF
                require(secondValueByte and 0x80 != 0) { "DER ECDSA INTEGER is not minimally encoded" }
            }
            cursor = integerLength.second + integerLength.first
        }
        // After both INTEGERs the cursor must sit exactly at the array end.
        require(cursor == signature.size) { "Trailing data in DER ECDSA signature" }
    }

    /**
     * The encoded DER is parsed by the named KeyFactory and the parsed key is encoded again. Any
     * byte difference rejects the key, so callers get a provider-parsed key whose encoding equals
     * the input.
     */
    private fun canonicalPublicKey(algorithm: String, publicKey: PublicKey): PublicKey {
        val encoded = checkNotNull(publicKey.encoded) { "Public key has no SPKI encoding" }
        val parsed = KeyFactory.getInstance(algorithm).generatePublic(X509EncodedKeySpec(encoded))
        require(parsed.encoded.contentEquals(encoded)) { "SPKI DER is not canonical" }
        return parsed
    }

    /**
     * Builds the reference secp256r1 parameters from the provider on every call. It then compares
     * field size, coefficients a and b, generator, order and cofactor against them.
     */
    private fun ECParameterSpec.isP256(): Boolean {
        val expected = AlgorithmParameters.getInstance("EC").run {
            init(ECGenParameterSpec("secp256r1"))
            getParameterSpec(ECParameterSpec::class.java)
        }
        return curve.field.fieldSize == 256 &&
            curve.a == expected.curve.a &&
            curve.b == expected.curve.b &&
            generator == expected.generator &&
            order == expected.order &&
            cofactor == expected.cofactor
    }

    private fun requireChallenge(challenge: ByteArray) {
        require(challenge.size in MIN_CHALLENGE_BYTES..MAX_CHALLENGE_BYTES) {
            "Challenge must contain 16..4096 bytes"
        }
    }

    private fun requireKeyAlgorithm(key: Key, expected: String) {
        require(key.algorithm.equals(expected, ignoreCase = true)) { "Key must use $expected" }
    }

    private fun requireOaepSha256Parameters(cipher: Cipher) {
        val parameters = requireNotNull(cipher.parameters) {
            "Provider did not expose effective RSA-OAEP parameters"
        }
        val actual = parameters.getParameterSpec(OAEPParameterSpec::class.java)
        val mgf1 = checkNotNull(actual.mgfParameters as? MGF1ParameterSpec) {
            "RSA-OAEP provider did not use MGF1"
        }
        val label = checkNotNull(actual.pSource as? PSource.PSpecified) {
            "RSA-OAEP provider did not expose PSpecified"
        }

        // normalizedDigest makes "SHA-256", "sha256" and "SHA256" compare equal, so differences in
        // provider spelling do not fail the check.
        require(actual.digestAlgorithm.normalizedDigest() == "SHA256") {
            "RSA-OAEP digest must be SHA-256"
        }
        require(actual.mgfAlgorithm.equals("MGF1", ignoreCase = true)) {
            "RSA-OAEP mask generation must be MGF1"
        }
        require(mgf1.digestAlgorithm.normalizedDigest() == "SHA1") {
            "RSA-OAEP MGF1 digest must be SHA-1 for Android compatibility"
        }
        // An empty value is what PSource.PSpecified.DEFAULT carries.
        require(label.value.isEmpty()) { "RSA-OAEP label must be empty" }
    }

    /**
     * Example: "sha-1" becomes "SHA1"; Locale.ROOT keeps the result independent of the device
     * locale.
     */
    private fun String.normalizedDigest(): String = uppercase(Locale.ROOT).replace("-", "")

    private fun pem(type: String, der: ByteArray): String {
        require(der.isNotEmpty()) { "$type DER must not be empty" }
        val encoded = Base64.getEncoder().encodeToString(der)
        return buildString {
            append("-----BEGIN ").append(type).append("-----\n")
            // Standard Base64 is split into 64-character lines, each ending in a newline: a
            // 91-byte DER gives 124 characters, written as lines of 64 and 60.
            encoded.chunked(64).forEach { line -> append(line).append('\n') }
            append("-----END ").append(type).append("-----\n")
        }
    }

    /**
     * Returns the content length and the index just past the length bytes. In short form, 0x44
     * gives 68 and start + 1. Long form allows one or two length bytes: 81 90 gives 144 and start
     * + 2.
     */
    private fun readDerLength(bytes: ByteArray, start: Int): Pair<Int, Int> {
        require(start < bytes.size) { "Missing DER length" }
        val first = bytes[start].toInt() and 0xFF
        if (first < 0x80) return first to start + 1

        val octets = first and 0x7F
        require(octets in 1..2 && start + octets < bytes.size) { "Unsupported DER length" }
        // A leading zero length byte, as in 82 00 90, is rejected as non-minimal.
        require(bytes[start + 1].toInt() and 0xFF != 0) { "Non-minimal DER length" }
        var value = 0
        repeat(octets) { index ->
            value = (value shl 8) or (bytes[start + 1 + index].toInt() and 0xFF)
        }
        // Lengths under 128 must use the short form, so 81 7F is rejected.
        require(value >= 0x80) { "Non-minimal DER long length" }
        return value to start + 1 + octets
    }
}
