/*
 * Keeps one shared platform UI state that is exposed read-only as a StateFlow and changed only
 * through atomic updates. Device registration asks for an enrollment challenge, builds a
 * registration request and sends it. It then mirrors the server's device status into both the
 * offline provisioning record and the UI state. Pairing first requires authentication and stops
 * early for an already active device. Otherwise it generates a one-time secret, optionally adds a
 * purchase continuation, creates the session, publishes the pending state with its link and
 * deadline, and then starts realtime updates and polling. Failures are published as error codes.
 */
package app.branorel.central.platform

import android.os.Build
import android.util.Base64
import android.util.Log
import app.branorel.central.platform.api.ApiException
import app.branorel.central.platform.pairing.CreatePairingSessionRequest
import app.branorel.central.platform.pairing.PairingPurchaseContinuation
import app.branorel.central.platform.pairing.PairingStatusCode
import app.branorel.central.platform.pairing.pairingQrUrl
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object PlatformRuntime {
    /**
     * Being lateinit, reading it before assignment throws; the methods here take the platform as a
     * parameter instead.
     */
    private lateinit var platform: CentralPlatform
    /**
     * Cryptographically strong source used only for the pairing secret bytes.
     */
    private val random = SecureRandom()

    private val mutableState = MutableStateFlow(PlatformUiState())
    val state: StateFlow<PlatformUiState> = mutableState.asStateFlow()

    private suspend fun registerDevice(currentPlatform: CentralPlatform): Boolean {
        try {
            val model = Build.MODEL.trim().toString()
            // A blank model falls back to a generic name, and the result is capped at 48
            // characters, so "  Pixel 8 " becomes "Pixel 8".
            val deviceModel = (if (model.isEmpty()) "Android" else model).take(48)
            val challenge = currentPlatform.api.createEnrollmentChallenge("")
            val request = currentPlatform.registrationRequests.create(
                "",
                "BranoRel Central \u2014 $deviceModel".take(80),
                "0.3.2",
                challenge,
            )
            val response = currentPlatform.api.register(request)
            // MutableStateFlow.update retries its lambda if another update races it, so the
            // offline provisioning calls inside can run more than once.
            mutableState.update { state ->
                // Keep the offline provisioning record in line with the server's device status.
                if (response.device.status == "active") {
                    currentPlatform.offlineState.markProvisioned(response.device.id)
                } else if (response.device.status == "unclaimed") {
                    currentPlatform.offlineState.clearProvisioning()
                }
                state.copy(
                    code = PlatformStatusCode.READY,
                    deviceId = response.device.id,
                    deviceStatus = response.device.status,
                    localProvisioned = when (response.device.status) {
                        "active" -> true
                        "unclaimed" -> false
                        else -> state.localProvisioned
                    },
                    operationInProgress = false,
                    errorCode = null,
                )
            }
            return true
        } catch (e: ApiException) {
            // HTTP failures log the status, API code and safe message; other API failures log the
            // exception message, or nothing if it is null.
            val detail = if (e is ApiException.Http) {
                "HTTP ${e.statusCode}; code=${e.apiCode}; message=${e.safeMessage}"
            } else {
                e.message ?: ""
            }
            Log.e("BranoRelAuth", "Device registration API failure: $detail", e)
            publishError(e)
            // Returning false tells the caller registration failed after the error was already
            // published.
            return false
        } catch (e: Exception) {
            Log.e("BranoRelAuth", "Device registration failure", e)
            publishError(PlatformErrorCode.UNEXPECTED)
            return false
        }
    }

    suspend fun createAndPollPairing(currentPlatform: CentralPlatform, purchaseProductId: String?) {
        if (!ensureAuthenticated(currentPlatform)) return

        // An active device is treated as already paired, so completion is reported without
        // creating a new session.
        if (mutableState.value.deviceStatus == "active") {
            mutableState.update {
                it.copy(
                    code = PlatformStatusCode.PAIRING_COMPLETED,
                    pairingStatus = PairingStatusCode.COMPLETED,
                    operationInProgress = false,
                    errorCode = null,
                )
            }
            return
        }

        // Marks the work as busy and clears any stale error before the network calls.
        mutableState.update { it.copy(operationInProgress = true, errorCode = null) }

        // 32 random bytes encode to 43 URL-safe characters with no padding and no line breaks.
        val secretBytes = ByteArray(32)
        random.nextBytes(secretBytes)
        val pairingSecret = try {
            Base64.encodeToString(secretBytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        } finally {
            // Wipe the raw secret once it has been encoded.
            secretBytes.fill(0)
        }

        try {
            // Purchase context is only resolved when a product id is given; if it is absent,
            // requireNotNull throws IllegalArgumentException, which is reported as a configuration
            // error below.
            val context = if (purchaseProductId != null) resolvePurchaseContext(currentPlatform) else null
            val continuation = if (purchaseProductId != null) {
                val purchaseContext = requireNotNull(context)
                PairingPurchaseContinuation(
                    "purchase",
                    purchaseProductId,
                    purchaseContext.country,
                    purchaseContext.termsVersion,
                )
            } else {
                null
            }
            val created = currentPlatform.api.createPairing(CreatePairingSessionRequest(pairingSecret, continuation))
            // Expiry is clamped to at least one second, so 300 gives now plus 300000 ms, and 0 or
            // a negative value gives now plus 1000 ms.
            val expiresAtMillis = System.currentTimeMillis() + created.expiresInSeconds.coerceAtLeast(1) * 1000L
            val qrUrl = pairingQrUrl("https://pairing.example/", created)
            mutableState.update {
                it.copy(
                    code = PlatformStatusCode.PAIRING_PENDING,
                    pairingStatus = PairingStatusCode.PENDING,
                    deepLink = qrUrl,
                    expiresAtMillis = expiresAtMillis,
                    operationInProgress = false,
                    errorCode = null,
                )
            }
            // Realtime updates start before polling, which suspends here until the computed
            // deadline.
            startRealtime(currentPlatform, created.id)
            pollPairing(currentPlatform, created.id, expiresAtMillis)
        } catch (e: ApiException) {
            publishError(e)
        } catch (e: IllegalArgumentException) {
            publishError(PlatformErrorCode.CONFIGURATION)
        } catch (e: Exception) {
            publishError(PlatformErrorCode.UNEXPECTED)
        }
    }
}
