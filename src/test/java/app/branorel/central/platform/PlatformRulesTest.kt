package app.branorel.central.platform

import app.branorel.central.R
import app.branorel.central.platform.PlatformTestSupport.count
import app.branorel.central.platform.PlatformTestSupport.registeredPlatform
import app.branorel.central.platform.api.ApiException
import app.branorel.central.platform.crypto.EvsCrypto
import app.branorel.central.platform.crypto.WrappedDekPayload
import app.branorel.central.platform.download.DownloadAuthorization
import app.branorel.central.platform.library.DeviceLibraryItem
import app.branorel.central.platform.library.PublishedPackage
import app.branorel.central.platform.pairing.SessionCreated
import app.branorel.central.platform.pairing.pairingQrUrl
import app.branorel.central.platform.pairing.purchaseQrUrl
import java.io.File
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the platform jobs: token rotation, error display, signed documents, QR links, downloads. */
@RunWith(RobolectricTestRunner::class)
class PlatformRulesTest {
    private val server = PlatformTestSupport.freshPlatform()

    @Test
    fun concurrent401sRotateOnceAndARefusedRefreshClearsTheTokens() = runBlocking {
        val platform = registeredPlatform()
        server.expireAccessTokens()
        listOf(async { platform.api.me() }, async { platform.api.me() }, async { platform.api.deviceLibrary() }).awaitAll()
        assertEquals(1, count(server.requests(), "POST device-auth/refresh"))

        server.reset()
        val refused = assertThrows(ApiException.Http::class.java) { runBlocking { platform.api.me() } }
        assertEquals(401, refused.statusCode)
        assertNull(platform.tokenStore.read())
    }

    @Test
    fun errorsMapToTheirStringsByExactCode() {
        assertEquals(R.string.platform_error_rate_limited, apiErrorStringResource("RATE_LIMITED"))
        assertEquals(R.string.platform_error_unexpected, apiErrorStringResource("rate_limited"))
        assertEquals(R.string.platform_error_forbidden, ApiException.Http(403, "FORBIDDEN", null).stringResource())
        assertEquals(R.string.platform_error_unexpected, ApiException.Http(403, null, null).stringResource())
        assertEquals(R.string.platform_error_network, ApiException.Network(java.io.IOException("down")).stringResource())
        assertEquals(R.string.platform_error_unexpected, PlatformStatusCode.ERROR.stringResource())
    }

    @Test
    fun signedDocumentsNeedCanonicalJsonStrictBase64UrlAndTheRightKey() {
        assertEquals("{\"a\":1,\"b\":[true,null]}", EvsCrypto.requireCanonicalJson("{\"a\":1,\"b\":[true,null]}".toByteArray()).toString())
        assertThrows(IllegalArgumentException::class.java) { EvsCrypto.requireCanonicalJson("{\"b\":1,\"a\":2}".toByteArray()) }
        assertThrows(IllegalArgumentException::class.java) { EvsCrypto.requireCanonicalJson("{\"a\": 1}".toByteArray()) }
        assertThrows(IllegalArgumentException::class.java) { EvsCrypto.requireCanonicalJson("{\"a\":1,\"a\":1}".toByteArray()) }
        assertArrayEquals(byteArrayOf(-1), EvsCrypto.decodeBase64Url("_w"))
        assertThrows(IllegalArgumentException::class.java) { EvsCrypto.decodeBase64Url("_w==") }
        assertThrows(IllegalArgumentException::class.java) { EvsCrypto.decodeBase64Url("_x") }
        assertThrows(IllegalArgumentException::class.java) { EvsCrypto.decodeBase64Url("AAAA", maxBytes = 2) }

        val generator = KeyPairGenerator.getInstance("EC").apply { initialize(256) }
        val signer = generator.generateKeyPair()
        val der = Signature.getInstance("SHA256withECDSA").run {
            initSign(signer.private); update("input".toByteArray()); sign()
        }
        val p1363 = derToP1363(der)
        EvsCrypto.verifyEs256P1363("input".toByteArray(), p1363, signer.public)
        assertThrows(java.security.SignatureException::class.java) {
            EvsCrypto.verifyEs256P1363("input".toByteArray(), p1363, generator.generateKeyPair().public)
        }
    }

    @Test
    fun qrLinksStayOnTheWebBaseAndCarryTheSessionToken() {
        val id = "0f8fad5b-d9cb-469f-a165-70867728950e"
        val web = "https://pay.example/"
        assertEquals("https://pay.example/pair/$id?token=t1", pairingQrUrl(web, SessionCreated(id, "/pair/$id?token=t1", "t1", 300)))
        assertEquals("https://pay.example/purchase/$id?token=t1", purchaseQrUrl(web, SessionCreated(id, "/purchase/$id?token=t1", "t1", 300)))
        val refused = listOf(
            { pairingQrUrl("http://pay.example/", SessionCreated(id, "/pair/$id?token=t1", "t1", 300)) },
            { pairingQrUrl(web, SessionCreated(id, "/pair/other?token=t1", "t1", 300)) },
            { pairingQrUrl(web, SessionCreated(id, "/pair/$id?token=t2", "t1", 300)) },
            { pairingQrUrl(web, SessionCreated(id, "https://evil.example/pair/$id?token=t1", "t1", 300)) },
            { purchaseQrUrl(web, SessionCreated(id, "//evil.example/purchase/$id?token=t1", "t1", 300)) },
            { purchaseQrUrl(web, SessionCreated(id, "/pair/$id?token=t1", "t1", 300)) },
        )
        refused.forEach { build -> assertThrows(IllegalArgumentException::class.java) { build() } }
    }

    @Test
    fun aPartialDownloadResumesWithARangeRequest() = runBlocking {
        val platform = registeredPlatform()
        val authorization: DownloadAuthorization = platform.api.skinCatalog().items.first().let { platform.api.authorizeSkinDownload(it.id) }
        val whole = platform.packageDownloader.download(authorization, "evsecskin2", File(PlatformTestSupport.context.cacheDir, "first"))
        val directory = File(PlatformTestSupport.context.cacheDir, "resumed").apply { mkdirs() }
        File(directory, "${authorization.packageId}-${authorization.packageHash}.evsecskin2.part").writeBytes(whole.readBytes().copyOf(10_000))
        var firstProgress = -1L
        val resumed = platform.packageDownloader.download(authorization, "evsecskin2", directory) { done, _ ->
            if (firstProgress < 0) firstProgress = done
        }
        assertArrayEquals(whole.readBytes(), resumed.readBytes())
        assertTrue(firstProgress > 10_000)
        // A .part already whole (the move never ran) is moved into place without another request.
        val complete = File(PlatformTestSupport.context.cacheDir, "complete").apply { mkdirs() }
        File(complete, "${authorization.packageId}-${authorization.packageHash}.evsecskin2.part").writeBytes(whole.readBytes())
        assertArrayEquals(whole.readBytes(), platform.packageDownloader.download(authorization, "evsecskin2", complete).readBytes())
    }

    @Test
    fun theInstallerRefusesALeaseNoTrustedKeySigned() {
        val platform = registeredPlatform()
        val published = PublishedPackage("7a8b9c0d-1e2f-4a3b-8c4d-5e6f70819203", "1.0.0", "8b9c0d1e-2f3a-4b4c-9d5e-6f708192a314",
            "a".repeat(64), "evsenc02", "2", 1, null, 4)
        val item = DeviceLibraryItem("4f607182-93a4-4b5c-8d6e-708192a3b4c6", "6f1c2a9e-4b7d-4e31-9a5c-1d2e3f405162", "courtesy", 1, null, null, published)
        val file = File(PlatformTestSupport.context.cacheDir, "package.evsenc02").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        val json = kotlinx.serialization.json.Json
        val header = base64Url("{\"alg\":\"ES256\",\"kid\":\"vps-license-signing-v1\",\"typ\":\"branorel-license-lease+jws\"}")
        val payload = base64Url(json.encodeToString(WrappedDekPayload.serializer(), WrappedDekPayload("RSA-OAEP-256", "x")))
        val lease = "$header.$payload.${base64Url(ByteArray(64).decodeToString())}"
        val refused = assertThrows(Exception::class.java) { platform.packageInstaller.install(file, item, lease, "d", 32) }
        assertTrue(refused.toString(), refused is java.security.SignatureException || refused is IllegalArgumentException)
        assertTrue(file.exists())
        assertTrue(platform.packageRegistry.records().isEmpty())
    }

    private fun base64Url(text: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())

    private fun derToP1363(der: ByteArray): ByteArray {
        val out = ByteArray(64)
        var offset = 2
        for (part in 0..1) {
            val length = der[offset + 1].toInt()
            val value = java.math.BigInteger(1, der.copyOfRange(offset + 2, offset + 2 + length)).toByteArray().let { if (it.size > 32) it.copyOfRange(it.size - 32, it.size) else it }
            value.copyInto(out, part * 32 + 32 - value.size)
            offset += 2 + length
        }
        return out
    }
}
