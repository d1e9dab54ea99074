/*
 * Verifies a compact ES256 JWS license lease against a map of trusted keys and a LeaseExpectations
 * snapshot, and returns the decoded payload only when every check passes. `verify` splits the
 * token, checks the fixed header, picks the key by `kid`, and checks the signature over the first
 * two segments before the payload is decoded. `validate` then compares payload fields with the
 * expectations and checks identifier formats, the version range and the time window. Every
 * rejection is thrown by `require` or `error`, so a normal return means the lease is accepted.
 */
package app.branorel.central.platform.crypto

import java.security.PublicKey
import java.time.Instant
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class LicenseLeaseVerifier(private val trustedKeys: Map<String, PublicKey>) {
    fun verify(compactJws: String, expected: LeaseExpectations): LicenseLeasePayload {
        // The length is counted in chars, which equals bytes for base64url text. Tokens under 32
        // or over 16384 are rejected before any decoding.
        require(compactJws.length in 32..MAX_JWS_BYTES) { "Lease JWS size is invalid" }
        val parts = compactJws.split('.')
        // Exactly two dots and no empty segment are allowed, so a token with an empty signature or
        // empty payload segment fails here.
        require(parts.size == 3 && parts.none { it.isEmpty() }) {
            "Lease JWS must contain three segments"
        }
        val headerRaw = EvsCrypto.decodeBase64Url(parts[0])
        val header = EvsCrypto.requireCanonicalJson(headerRaw) as? JsonObject
            ?: error("Lease JWS header must be an object")
        // The header must hold exactly these three keys, so an extra or missing key fails before
        // `alg`, `typ` or `kid` are read.
        require(header.keys == setOf("alg", "kid", "typ")) {
            "Lease JWS header contains unexpected fields"
        }
        require(header.text("alg") == "ES256") { "Lease JWS algorithm is unsupported" }
        require(header.text("typ") == "branorel-license-lease+jws") {
            "Lease JWS type is unsupported"
        }
        // The `kid` alone selects the verifying key; an unknown `kid` fails with no fallback key.
        val publicKey = trustedKeys[header.text("kid")]
            ?: error("Lease signing key is not trusted")
        // A P1363 ES256 signature is 64 bytes: `r` and `s` at 32 bytes each.
        val signature = EvsCrypto.decodeBase64Url(parts[2], 64)
        // The signed input is the original header and payload text, not re-encoded JSON. It is
        // checked before the payload is parsed.
        EvsCrypto.verifyEs256P1363(
            "${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII),
            signature,
            publicKey,
        )
        val payloadRaw = EvsCrypto.decodeBase64Url(parts[1])
        // This decoder is strict, so unknown payload keys cause a failure.
        val payload = json.decodeFromJsonElement(
            LicenseLeasePayload.serializer(),
            EvsCrypto.requireCanonicalJson(payloadRaw),
        )
        validate(payload, expected)
        return payload
    }

    private fun validate(payload: LicenseLeasePayload, expected: LeaseExpectations) {
        require(payload.schemaVersion == "branorel.license-lease/v2")
        listOf(
            payload.leaseId,
            payload.entitlementId,
            payload.activationId,
            payload.deviceId,
            payload.productId,
            payload.productVersionId,
        ).forEach { require(UUID.matches(it)) { "Lease identifier is invalid" } }
        // Key ids and the package hash must be `sha256:` followed by 64 lowercase hex digits.
        listOf(payload.deviceIdentityKeyId, payload.deviceKeyId, payload.packageSha256).forEach {
            require(SHA256_ID.matches(it))
        }
        require(payload.leaseSequence > 0 && payload.licenseEpoch > 0)
        require(payload.deviceId == expected.deviceId)
        require(payload.deviceIdentityKeyId == expected.deviceIdentityKeyId)
        require(payload.deviceKeyId == expected.deviceKeyId)
        // `expected.packageHash` is bare hex while the payload carries the prefixed form. For
        // example, `ab12…` must appear as `sha256:ab12…`.
        require(payload.packageSha256 == "sha256:${expected.packageHash}")
        // Skin installs need only the device binding and a free source. Activation, product, epoch
        // and sequence are not compared for them.
        if (expected.skinInstall) {
            require(payload.sourceType == "free") { "Skin lease must be free" }
        } else {
            require(payload.activationId == expected.activationId)
            require(payload.productId == expected.productId)
            require(payload.productVersionId == expected.productVersionId)
            require(payload.licenseEpoch == expected.licenseEpoch)
            // The sequence may equal the minimum, so re-presenting the current lease passes while
            // an older one fails.
            require(payload.leaseSequence >= expected.minimumLeaseSequence)
            require(payload.sourceType in SOURCE_TYPES) { "Lease source_type is unsupported" }
        }
        require(payload.wrappedDek.alg == "RSA-OAEP-256")
        // Decoding checks the wrapped key length; the bytes themselves are wiped and discarded.
        EvsCrypto.decodeBase64Url(
            payload.wrappedDek.ciphertext,
            384,
        ).fill(0)
        require(VERSION.matches(payload.termsVersion))
        require(payload.minimumCentralVersion > 0)
        require(
            payload.maximumCentralVersion == null ||
                payload.maximumCentralVersion >= payload.minimumCentralVersion
        )
        // Example: central 120 with a minimum of 100 passes when the maximum is null and fails
        // when the maximum is 110.
        require(
            expected.centralVersionCode >= payload.minimumCentralVersion &&
                (payload.maximumCentralVersion == null ||
                    expected.centralVersionCode <= payload.maximumCentralVersion)
        ) { "Central versionCode is outside the package compatibility range" }

        // The regex fixes the millisecond UTC form before `Instant.parse`, so offsets and other
        // precisions are refused.
        require(TIMESTAMP.matches(payload.issuedAt))
        require(TIMESTAMP.matches(payload.notBefore))
        require(TIMESTAMP.matches(payload.expiresAt))
        val issued = Instant.parse(payload.issuedAt)
        val notBefore = Instant.parse(payload.notBefore)
        val expires = Instant.parse(payload.expiresAt)
        require(!notBefore.isBefore(issued) && expires.isAfter(notBefore))
        // The span from `issuedAt` to `expiresAt` may be at most 72 hours, which is 259,200,000
        // ms.
        require(expires.toEpochMilli() - issued.toEpochMilli() <= MAX_LEASE_MILLIS)
        // Issue and start times may be up to 300 seconds ahead of `now` to allow for clock skew.
        // Expiry gets no such slack.
        require(!issued.isAfter(expected.now.plusSeconds(CLOCK_SKEW_SECONDS)))
        require(!notBefore.isAfter(expected.now.plusSeconds(CLOCK_SKEW_SECONDS)))
        require(expires.isAfter(expected.now)) { "Lease has expired" }
    }

    /**
     * Missing, blank or non-primitive values fail, because `jsonPrimitive` throws on objects and
     * arrays.
     */
    private fun kotlinx.serialization.json.JsonObject.text(name: String): String = (get(name)?.jsonPrimitive?.content
        ?.takeIf(String::isNotBlank)) ?: error("$name is missing")

    companion object {
        private val json: Json = Json {
            ignoreUnknownKeys = false
            isLenient = false
            explicitNulls = true
        }

        private const val MAX_JWS_BYTES = 16 * 1024
        private const val MAX_LEASE_MILLIS = 72 * 60 * 60 * 1000L

        private const val CLOCK_SKEW_SECONDS = 5 * 60L

        private val SOURCE_TYPES = setOf("purchase", "subscription", "beta", "courtesy")

        private val VERSION = Regex("^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)(?:-[0-9A-Za-z.-]+)?(?:\\+[0-9A-Za-z.-]+)?$")
        // Only lowercase hex is accepted, with the version digit 1–8 and the variant digit 8–b.
        private val UUID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$")
        private val SHA256_ID = Regex("^sha256:[a-f0-9]{64}$")
        private val TIMESTAMP = Regex("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z$")
    }
}
