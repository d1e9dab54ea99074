/*
 * Shared primitives of the platform's signed documents (licence leases, package manifests, app
 * update manifests): strict base64url without padding, canonical JSON (UTF-8, no whitespace,
 * object keys in ascending order, no duplicate keys; the bytes must equal their own canonical
 * form), and ES256 signatures in the JWS form, 64 bytes r||s, checked with a trusted P-256 key.
 * Every rejection throws; a normal return means the input passed.
 */
package app.branorel.central.platform.crypto

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.interfaces.ECPublicKey
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object EvsCrypto {
    private const val P1363_SIGNATURE_BYTES = 64
    private val BASE64URL = Regex("^[A-Za-z0-9_-]*$")
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()

    /** Decodes unpadded base64url, refusing other alphabets, non-canonical tails and inputs over maxBytes. */
    fun decodeBase64Url(value: String, maxBytes: Int = Int.MAX_VALUE): ByteArray {
        require(value.isNotEmpty() && BASE64URL.matches(value)) { "Value is not base64url" }
        require(value.length.toLong() * 3 / 4 <= maxBytes.toLong()) { "Encoded value is too large" }
        val decoded = runCatching { decoder.decode(value) }
            .getOrElse { throw IllegalArgumentException("Value is not base64url", it) }
        // Re-encoding must give back the input, so unused trailing bits must be zero.
        require(encoder.encodeToString(decoded) == value) { "Value is not canonical base64url" }
        require(decoded.size <= maxBytes) { "Decoded value is too large" }
        return decoded
    }

    /** Parses JSON that must already be in canonical form and returns it. */
    fun requireCanonicalJson(bytes: ByteArray): JsonElement {
        val text = runCatching { bytes.decodeToString(throwOnInvalidSequence = true) }
            .getOrElse { throw IllegalArgumentException("JSON is not UTF-8", it) }
        val element = runCatching { Json.parseToJsonElement(text) }
            .getOrElse { throw IllegalArgumentException("JSON is malformed", it) }
        require(canonicalJson(element) == text) { "JSON is not canonical" }
        return element
    }

    /** The canonical text of a JSON value: keys sorted, no insignificant whitespace. */
    fun canonicalJson(element: JsonElement): String = when (element) {
        is JsonObject -> element.entries.sortedBy { it.key }
            .joinToString(",", "{", "}") { (key, value) -> "${JsonPrimitive(key)}:${canonicalJson(value)}" }
        is JsonArray -> element.joinToString(",", "[", "]") { canonicalJson(it) }
        JsonNull -> "null"
        is JsonPrimitive -> element.toString()
    }

    /** Verifies an ES256 signature (r||s, 32 bytes each) over input with a P-256 public key. */
    fun verifyEs256P1363(input: ByteArray, signature: ByteArray, publicKey: PublicKey) {
        require(signature.size == P1363_SIGNATURE_BYTES) { "ES256 signature must be 64 bytes" }
        require(publicKey is ECPublicKey && publicKey.params.curve.field.fieldSize == 256) {
            "ES256 needs a P-256 public key"
        }
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(publicKey)
        verifier.update(input)
        if (!verifier.verify(p1363ToDer(signature))) throw SignatureException("ES256 signature is invalid")
    }

    private fun p1363ToDer(signature: ByteArray): ByteArray {
        val r = BigInteger(1, signature.copyOfRange(0, 32)).toByteArray()
        val s = BigInteger(1, signature.copyOfRange(32, 64)).toByteArray()
        val body = ByteArrayOutputStream().apply {
            write(0x02); write(r.size); write(r)
            write(0x02); write(s.size); write(s)
        }.toByteArray()
        return byteArrayOf(0x30, body.size.toByte()) + body
    }
}
