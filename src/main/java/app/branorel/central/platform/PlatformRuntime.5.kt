/*
 * Runs a purchase for one product and reports its progress through mutableState. It first requires
 * authentication and an active device, then marks the state pending and busy, and creates a
 * session with a fresh nonce plus a sales country and terms version taken from the commerce
 * config. It then publishes the QR short link and expiry, and hands off to pollPurchase. The
 * active session id and realtime sequence are shared fields guarded by lock.
 */
package app.branorel.central.platform

import android.util.Base64
import app.branorel.central.platform.api.ApiException
import app.branorel.central.platform.pairing.CreatePurchaseSessionRequest
import app.branorel.central.platform.pairing.purchaseQrUrl
import app.branorel.central.platform.pairing.PurchaseStatusCode
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

object PlatformRuntime {
    internal val lock = Any()
    internal val mutableState = MutableStateFlow(PlatformUiState())
    /**
     * Starts at -1 and is reset to -1 whenever a new session is created.
     */
    private var purchaseRealtimeSequence = -1L
    private var activePurchaseSessionId: String? = null
    private val random = SecureRandom()
    private val COUNTRY_CODE = Regex("""^[A-Z]{2}$""")
    internal suspend fun createAndPollPurchase(currentPlatform: CentralPlatform, productId: String) {
        if (!ensureAuthenticated(currentPlatform)) return
        if (mutableState.value.deviceStatus != "active") {
            publishError(PlatformErrorCode.PAIRING_REQUIRED)
            return
        }
        mutableState.update {
                it.copy(
                    status = PlatformStatusCode.PURCHASE_PENDING, purchaseStatus = null, purchaseShortLink = null,
                    purchaseExpiresAtMillis = null, selectedProductId = productId, error = null, busy = true
                )
            }
        // One-time login nonce; the raw bytes are wiped once encoded
        val nonceBytes = ByteArray(32)
        random.nextBytes(nonceBytes)
        val nonce = try {
            Base64.encodeToString(nonceBytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        } finally {
            nonceBytes.fill(0)
        }
        try {
            val context = resolvePurchaseContext(currentPlatform)
            val created = currentPlatform.api.createPurchase(
                CreatePurchaseSessionRequest(
                    productId = productId, mobileLoginNonce = nonce, salesCountry = context.country,
                    acceptedTermsVersion = context.termsVersion
                )
            )
            // A zero or negative lifetime is raised to one second, so expiry is always at least
            // one second ahead; 0 gives now plus 1000 ms.
            val expiresAt = System.currentTimeMillis() + created.expiresInSeconds.coerceAtLeast(1) * 1000L
            val shortLink = purchaseQrUrl("https://central.example/", created)
            // Both fields change inside one lock block, so code that also takes lock never sees a
            // new session id paired with the old sequence.
            synchronized(lock) {
                activePurchaseSessionId = created.id
                purchaseRealtimeSequence = -1L
            }
            mutableState.update { state ->
                state.copy(
                    status = PlatformStatusCode.PURCHASE_PENDING, purchaseStatus = PurchaseStatusCode.CREATED,
                    purchaseShortLink = shortLink, purchaseExpiresAtMillis = expiresAt, selectedProductId = productId,
                    busy = false
                )
            }
            pollPurchase(currentPlatform, created.id, expiresAt)
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiException) {
            publishError(error)
        } catch (error: IllegalArgumentException) {
            publishError(PlatformErrorCode.CONFIGURATION)
        } catch (error: Exception) {
            publishError(PlatformErrorCode.UNEXPECTED)
        }
    }

    private suspend fun resolvePurchaseContext(currentPlatform: CentralPlatform): PurchaseContext {
        val config = currentPlatform.api.commerceConfig()
        // Entries are trimmed and uppercased before deduplication, so " br " and "BR" become one
        // entry.
        val allowed = config.allowedCountries.map { country -> country.trim().uppercase(Locale.ROOT) }
            .distinct()
        val isGlobal = allowed.contains("*")
        val countries = allowed.filter { country -> COUNTRY_CODE.matches(country) }
        val localCountry = Locale.getDefault().country.uppercase(Locale.ROOT)
        // The device locale wins when it is global or listed, then BR, then the first listed code,
        // then BR for a wildcard-only list. For example, locale DE with ["*","US"] gives DE, and
        // locale DE with ["US","BR"] gives BR.
        val salesCountry = when {
            COUNTRY_CODE.matches(localCountry) && (isGlobal || localCountry in countries) -> localCountry
            "BR" in countries -> "BR"
            countries.isNotEmpty() -> countries.first()
            isGlobal -> "BR"
            else -> throw IllegalArgumentException("No sales country is configured")
        }
        require(config.termsVersion.isNotBlank()) { "Commerce terms version is missing" }
        return PurchaseContext(salesCountry, config.termsVersion)
    }

}
