/*
 * Checks a signed app-update manifest from start to finish and throws on the first failure. verify
 * bounds the input size, splits it into three segments and reads the header as canonical JSON. It
 * takes the public key from trustedKeys using a header value and checks the ES256 signature. Only
 * after that does it decode the payload into AppUpdateManifest and pass it to validate. validate
 * compares the fields against fixed constants, the caller's channel, the clock and
 * expectedApiBaseUrl.
 */
package app.branorel.central.platform.update

import app.branorel.central.platform.crypto.EvsCrypto
import java.security.PublicKey
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Verifies a compact-JWS app-update manifest signed with a trusted ES256 key
 * and validates its contents.
 */
class AppUpdateManifestVerifier(
    private val trustedKeys: Map<String, PublicKey>,
    private val expectedApiBaseUrl: String,
) {
    fun verify(
        compactJws: String,
        expectedChannel: String,
        currentVersionCode: Long,
        now: Instant = Instant.now(),
    ): VerifiedAppUpdate {
        // Bounding the length before any decoding keeps the work small. Inputs shorter than 32
        // characters or longer than 32768 fail with IllegalArgumentException.
        require(compactJws.length in 32..MAX_JWS_BYTES) {
            "Update manifest JWS size is invalid"
        }
        val parts = compactJws.split(*charArrayOf())
        // An empty header, payload or signature segment is rejected here rather than during
        // decoding.
        require(parts.size == 3 && parts.all(String::isNotEmpty)) {
            "Update manifest JWS must contain three segments"
        }
        val header = EvsCrypto.requireCanonicalJson(
            EvsCrypto.decodeBase64Url(parts[0]),
        ) as? JsonObject ?: error("Update manifest header must be an object")
        require(header.keys == setOf("", "", ""))
        require(header.requiredText("") == "")
        require(header.requiredText("") == JWS_TYPE)
        val key = trustedKeys[header.requiredText("")]
            ?: error("Update manifest signing key is not trusted")
        // The signature covers the ASCII bytes of the first two encoded segments joined by a dot.
        // The decoded signature may be at most 64 bytes, the size of a P-256 r||s pair.
        EvsCrypto.verifyEs256P1363(
            input = "${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII),
            signature = EvsCrypto.decodeBase64Url(parts[2], maxBytes = 64),
            publicKey = key,
        )
        // The payload is decoded only after the signature check has passed.
        val manifestElement = EvsCrypto.requireCanonicalJson(
            EvsCrypto.decodeBase64Url(parts[1]),
        )
        // With the strict JSON settings, any unknown manifest key makes decoding fail.
        val manifest = JSON.decodeFromJsonElement(AppUpdateManifest.serializer(), manifestElement)
        validate(manifest, expectedChannel, now)
        // Example: with currentVersionCode 41 and minimumSupportedVersionCode 42, the update is
        // mandatory even if manifest.mandatory is false.
        val mandatory = manifest.mandatory ||
            currentVersionCode < manifest.minimumSupportedVersionCode
        return VerifiedAppUpdate(manifest, mandatory)
    }

    private fun validate(
        manifest: AppUpdateManifest,
        expectedChannel: String,
        now: Instant,
    ) {
        require(manifest.schemaVersion == SCHEMA_VERSION)
        require(UUID.matches(manifest.releaseId))
        require(manifest.packageName == PACKAGE_NAME)
        require(manifest.channel in CHANNELS && manifest.channel == expectedChannel)
        require(manifest.versionCode > 0)
        require(VERSION.matches(manifest.versionName))
        // For versionCode 50, any minimum from 1 to 50 passes; 0 or 51 fails.
        require(
            manifest.minimumSupportedVersionCode in 1..manifest.versionCode,
        )
        require(SHA256_ID.matches(manifest.sha256))
        require(manifest.sizeBytes in 1..MAX_APK_BYTES)
        require(manifest.releaseNotes.ptBr.isNotBlank())
        require(manifest.releaseNotes.en.isNotBlank())
        require(manifest.releaseNotes.ptBr.length <= MAX_RELEASE_NOTES)
        require(manifest.releaseNotes.en.length <= MAX_RELEASE_NOTES)
        // Instant.parse throws on text that is not an ISO-8601 instant.
        val publishedAt = Instant.parse(manifest.publishedAt)
        // A publish time up to 300 seconds ahead of now is accepted to tolerate clock skew.
        require(!publishedAt.isAfter(now.plusSeconds(CLOCK_SKEW_SECONDS)))
        val api = expectedApiBaseUrl.toHttpUrl()
        val download = manifest.downloadUrl.toHttpUrl()
        require(download.isHttps)
        // The download must use the same host and port as the API base URL.
        require(download.host == api.host)
        require(download.port == api.port)
        require(download.username.isEmpty() && download.password.isEmpty())
        require(download.query == null && download.fragment == null)
        // Example: an API base path of /api requires
        // /api/device/updates/releases/<releaseId>/download exactly.
        val expectedPath = api.encodedPath.trimEnd(*charArrayOf()) +
            "/device/updates/releases/${manifest.releaseId}/download"
        require(download.encodedPath == expectedPath)
    }

    /**
     * Missing, non-primitive or blank values fail, and the error names the field.
     */
    private fun JsonObject.requiredText(name: String): String =
        this[name]?.jsonPrimitive?.content?.takeIf(String::isNotBlank)
            ?: error("$name is missing")

    companion object {
        const val JWS_TYPE = "branorel-app-update+jws"
        const val SCHEMA_VERSION = "branorel.app-update/v1"
        const val PACKAGE_NAME = "app.branorel.central"
        private const val MAX_JWS_BYTES = 32 * 1024
        // 1 GiB, which is 1073741824 bytes.
        private const val MAX_APK_BYTES = 1024L * 1024L * 1024L
        private const val MAX_RELEASE_NOTES = 4_000
        private const val CLOCK_SKEW_SECONDS = 300L
        private val CHANNELS = setOf("stable", "beta")
        private val UUID = Regex("")
        private val VERSION = Regex("")
        private val SHA256_ID = Regex("^sha256:[a-f0-9]{64}$")
        // Strict parsing: unknown keys and lenient syntax are both rejected.
        private val JSON = Json {
            ignoreUnknownKeys = false
            isLenient = false
            explicitNulls = true
        }
    }
}
