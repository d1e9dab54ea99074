/*
 * Implements the CentralApi over OkHttp by building every endpoint URL under the configured base
 * URL and sending it through exchange, getBytes or downloadAuthenticated. These add the Accept,
 * version-code, optional Accept-Language and bearer headers, then suspend until an OkHttp callback
 * reads a size-capped body and resumes the coroutine. Any status outside 2xx becomes
 * ApiException.Http. For an authenticated call, a 401 triggers one token rotation under
 * refreshMutex and exactly one retry. Tokens live in DeviceTokenStore: register writes them,
 * rotate replaces them, and a 401 or 403 from the refresh endpoint clears them. App updates stream
 * into a file through a separate client whose byte counts must match the manifest exactly.
 */
package app.branorel.central.platform.api

import app.branorel.central.monitoring.MonitoringAck
import app.branorel.central.monitoring.MonitoringBatch
import app.branorel.central.platform.catalog.CatalogProduct
import app.branorel.central.platform.catalog.PlatformLocale
import app.branorel.central.platform.device.CreateDeviceEnrollmentChallengeRequest
import app.branorel.central.platform.device.DeviceEnrollmentChallenge
import app.branorel.central.platform.device.DeviceHardwareIdentity
import app.branorel.central.platform.device.DevicePrincipal
import app.branorel.central.platform.device.DeviceTokenStore
import app.branorel.central.platform.device.DeviceTokens
import app.branorel.central.platform.device.HardwareIdentityBindingResponse
import app.branorel.central.platform.device.RegisterDeviceRequest
import app.branorel.central.platform.device.RegisterDeviceResponse
import app.branorel.central.platform.download.AuthorizeDownloadRequest
import app.branorel.central.platform.download.DownloadAuthorization
import app.branorel.central.platform.library.DeviceLibraryResponse
import app.branorel.central.platform.license.IssueLeaseRequest
import app.branorel.central.platform.license.LeaseResponse
import app.branorel.central.platform.pairing.CommerceConfig
import app.branorel.central.platform.pairing.CreatePairingSessionRequest
import app.branorel.central.platform.pairing.CreatePurchaseSessionRequest
import app.branorel.central.platform.pairing.PairingSessionStatus
import app.branorel.central.platform.pairing.PurchaseSessionStatus
import app.branorel.central.platform.pairing.SessionCreated
import app.branorel.central.platform.update.AppUpdateManifestEnvelope
import app.branorel.central.telemetry.BydVehicle
import app.branorel.central.webskin.SkinCatalogResponse
import app.branorel.central.webskin.SkinIdRequest

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import okio.Buffer

/**
 * When a client is passed in, the config timeouts below are not applied to it, but downloadClient
 * is still derived from whichever client is used.
 */
class OkHttpCentralApi(
  private val config: ApiConfig,
  private val tokenStore: DeviceTokenStore,
  private val json: Json = Json {
    /**
     * Unknown response fields are skipped instead of failing decode, and with explicitNulls off,
     * null properties are left out when encoding and absent nullable fields decode as null.
     */
    ignoreUnknownKeys = true
    explicitNulls = false
  },
  client: OkHttpClient? = null,
) : CentralApi {
  private val httpClient = client ?: OkHttpClient.Builder()
    .connectTimeout(config.connectTimeoutMillis, TimeUnit.MILLISECONDS)
    .readTimeout(config.readTimeoutMillis, TimeUnit.MILLISECONDS)
    .writeTimeout(config.writeTimeoutMillis, TimeUnit.MILLISECONDS)
    .callTimeout(config.callTimeoutMillis, TimeUnit.MILLISECONDS)
    .retryOnConnectionFailure(true)
    .build()

  // newBuilder shares the connection pool and dispatcher with httpClient. Call timeout 0 removes
  // the overall deadline so a large APK is not cut off mid-transfer, while the two-minute read
  // timeout still bounds a stalled stream.
  private val downloadClient: OkHttpClient = httpClient.newBuilder()
    .callTimeout(0L, TimeUnit.MILLISECONDS)
    .readTimeout(2L, TimeUnit.MINUTES)
    .build()
  // Both refresh() and refreshAfterUnauthorized rotate tokens only while holding this lock, so
  // concurrent callers that fail together trigger one rotation rather than several.
  private val refreshMutex = Mutex()

  override suspend fun health(): HealthResponse = get(
    endpoint("health"),
    HealthResponse.serializer(),
    authenticated = false,
  )

  override suspend fun createEnrollmentChallenge(
    enrollmentSecret: String,
  ): DeviceEnrollmentChallenge = post(
    endpoint("device-auth", "challenge"),
    CreateDeviceEnrollmentChallengeRequest(enrollmentSecret),
    CreateDeviceEnrollmentChallengeRequest.serializer(),
    DeviceEnrollmentChallenge.serializer(),
    authenticated = false,
  )

  // Tokens are stored only after the response decodes successfully; if post throws, the token
  // store is left as it was.
  override suspend fun register(request: RegisterDeviceRequest): RegisterDeviceResponse {
    val response = post(
      endpoint("device-auth", "register"),
      request,
      RegisterDeviceRequest.serializer(),
      RegisterDeviceResponse.serializer(),
      authenticated = false,
    )
    tokenStore.write(DeviceTokens(response.accessToken, response.refreshToken))
    return response
  }

  // Sent with the stored bearer token, so a 401 here goes through the same refresh-and-retry path
  // as any other authenticated call.
  override suspend fun logout() {
    post(endpoint("device-auth", "logout"), LogoutRequest(), LogoutRequest.serializer(), LogoutResponse.serializer())
  }

  // The refresh token is snapshotted before waiting on the lock so the method can tell afterwards
  // whether someone else already rotated.
  override suspend fun refresh(): DeviceTokens {
    val observed = tokenStore.read() ?: throw authenticationRequired()
    return refreshMutex.withLock {
      // Another caller may already have rotated the tokens while we waited for the lock.
      val current = tokenStore.read() ?: throw authenticationRequired()
      // Example: observed refresh token is r1 and, after the lock, the store holds r2, so the
      // stored pair is returned without any network call; if it still holds r1, rotate is called
      // with r1.
      if (current.refreshToken != observed.refreshToken) current else rotate(current.refreshToken)
    }
  }

  override suspend fun me(): DevicePrincipal = get(endpoint("device-auth", "me"), DevicePrincipal.serializer())

  override suspend fun bindHardwareIdentity(
    identity: DeviceHardwareIdentity,
  ): HardwareIdentityBindingResponse = post(
    endpoint("device-auth", "hardware-identity"),
    identity,
    DeviceHardwareIdentity.serializer(),
    HardwareIdentityBindingResponse.serializer(),
  )

  override suspend fun catalog(locale: PlatformLocale): List<CatalogProduct> = get(
    endpoint("device", "catalog"),
    ListSerializer(CatalogProduct.serializer()),
    locale = locale,
  )

  // The slug goes in as its own path segment via endpoint, so a '/' inside it is percent-encoded
  // rather than starting a new segment.
  override suspend fun catalogProduct(slug: String, locale: PlatformLocale): CatalogProduct = get(
    endpoint("catalog", slug),
    CatalogProduct.serializer(),
    authenticated = false,
    locale = locale,
  )

  override suspend fun vehicleProfiles(): List<BydVehicle> = get(
    endpoint("catalog", "vehicle-profiles"),
    ListSerializer(BydVehicle.serializer()),
    authenticated = false,
  )

  override suspend fun commerceConfig(): CommerceConfig = get(
    endpoint("catalog", "commerce-config"),
    CommerceConfig.serializer(),
    authenticated = false,
  )

  override suspend fun createPairing(
    request: CreatePairingSessionRequest,
  ): SessionCreated = post(
    endpoint("device", "pairing-sessions"),
    request,
    CreatePairingSessionRequest.serializer(),
    SessionCreated.serializer(),
  )

  override suspend fun pairingStatus(id: String): PairingSessionStatus = get(
    endpoint("device", "pairing-sessions", id),
    PairingSessionStatus.serializer(),
  )

  override suspend fun createPurchase(
    request: CreatePurchaseSessionRequest,
  ): SessionCreated = post(
    endpoint("device", "purchase-sessions"),
    request,
    CreatePurchaseSessionRequest.serializer(),
    SessionCreated.serializer(),
  )

  override suspend fun purchaseStatus(id: String): PurchaseSessionStatus = get(
    endpoint("device", "purchase-sessions", id),
    PurchaseSessionStatus.serializer(),
  )

  override suspend fun deviceLibrary(): DeviceLibraryResponse = get(
    endpoint("device", "library"),
    DeviceLibraryResponse.serializer(),
  )

  override suspend fun issueLease(request: IssueLeaseRequest): LeaseResponse = post(
    endpoint("device", "licenses", "lease"),
    request,
    IssueLeaseRequest.serializer(),
    LeaseResponse.serializer(),
  )

  override suspend fun authorizeDownload(
    request: AuthorizeDownloadRequest,
  ): DownloadAuthorization = post(
    endpoint("device", "packages", "download"),
    request,
    AuthorizeDownloadRequest.serializer(),
    DownloadAuthorization.serializer(),
  )

  override suspend fun skinCatalog(): SkinCatalogResponse = get(
    endpoint("device", "skins", "catalog"),
    SkinCatalogResponse.serializer(),
  )

  override suspend fun issueSkinLease(skinId: String): LeaseResponse = post(
    endpoint("device", "skins", "lease"),
    SkinIdRequest(skinId),
    SkinIdRequest.serializer(),
    LeaseResponse.serializer(),
  )

  override suspend fun authorizeSkinDownload(skinId: String): DownloadAuthorization = post(
    endpoint("device", "skins", "download"),
    SkinIdRequest(skinId),
    SkinIdRequest.serializer(),
    DownloadAuthorization.serializer(),
  )

  // Returns raw bytes through getBytes, so the body is subject to the same maximumResponseBytes
  // cap as JSON responses.
  override suspend fun skinScreenshot(skinId: String): ByteArray = getBytes(
    endpoint("device", "skins", skinId, "screenshot"),
  )

  override suspend fun appUpdateManifest(): AppUpdateManifestEnvelope = get(
    endpoint("device", "updates", "manifest"),
    AppUpdateManifestEnvelope.serializer(),
  )

  override suspend fun submitMonitoring(batch: MonitoringBatch): MonitoringAck = post(
    endpoint("device", "monitoring"),
    batch,
    MonitoringBatch.serializer(),
    MonitoringAck.serializer(),
  )

  override suspend fun downloadAppUpdate(
    url: String,
    target: File,
    expectedBytes: Long,
    onProgress: (Long) -> Unit,
  ) {
    // expectedBytes must be between 1 and MAXIMUM_APK_BYTES; otherwise require throws
    // IllegalArgumentException before any request is made.
    require(expectedBytes in 1..MAXIMUM_APK_BYTES)
    // toHttpUrl throws IllegalArgumentException for a string it cannot parse, also before any
    // network activity.
    val absolute = url.toHttpUrl()
    val base = config.validatedBaseUrl
    // trimEnd keeps the prefix from getting a double slash: a base path of /api/ gives
    // /api/device/updates/releases/, and a base path of / gives /device/updates/releases/.
    val expectedPathPrefix = "${base.encodedPath.trimEnd('/')}/device/updates/releases/"
    // The URL must be HTTPS, use the same host and port as the base URL, and have a path under the
    // releases prefix, or require throws with the message below.
    require(
      absolute.isHttps &&
        absolute.host == base.host &&
        absolute.port == base.port &&
        absolute.encodedPath.startsWith(expectedPathPrefix),
    ) {
      "Update download URL is outside the configured BranoRel API"
    }
    downloadAuthenticated(absolute, target, expectedBytes, onProgress)
  }

  // Same auth and retry pattern as exchange, but always authenticated, asking for image/png,
  // sending no locale, and returning the body bytes unchanged.
  private suspend fun getBytes(url: HttpUrl, retryAfterRefresh: Boolean = true): ByteArray {
    val tokens = tokenStore.read() ?: throw authenticationRequired()
    val raw = awaitBytes(
      Request.Builder()
        .url(url)
        .header("Accept", "image/png")
        .header(CENTRAL_VERSION_CODE_HEADER, config.centralVersionCode.toString())
        .header("Authorization", "Bearer ${tokens.accessToken}")
        .get()
        .build(),
    )
    // retryAfterRefresh is false on the second attempt, so a second 401 falls through to the error
    // below instead of looping.
    if (raw.statusCode == 401 && retryAfterRefresh) {
      refreshAfterUnauthorized(tokens.accessToken)
      return getBytes(url, retryAfterRefresh = false)
    }
    // The error body bytes are decoded as UTF-8 so decodeFailure can try to read an ErrorEnvelope
    // from them.
    if (raw.statusCode !in 200..299) throw RawResponse(raw.statusCode, raw.body.decodeToString()).decodeFailure()
    return raw.body
  }

  private suspend fun <T> get(
    url: HttpUrl,
    serializer: KSerializer<T>,
    authenticated: Boolean = true,
    locale: PlatformLocale? = null,
  ): T = exchange(
    builder = Request.Builder().url(url).get(),
    serializer = serializer,
    authenticated = authenticated,
    locale = locale,
  )

  // awaitDownload signals success with null; a non-null RawResponse means a status outside 2xx
  // with an empty body.
  private suspend fun downloadAuthenticated(
    url: HttpUrl,
    target: File,
    expectedBytes: Long,
    onProgress: (Long) -> Unit,
    retryAfterRefresh: Boolean = true,
  ) {
    val tokens = tokenStore.read() ?: throw authenticationRequired()
    val raw = awaitDownload(
      request = Request.Builder()
        .url(url)
        .header("Accept", "application/vnd.android.package-archive")
        .header("Authorization", "Bearer ${tokens.accessToken}")
        .get()
        .build(),
      target = target,
      expectedBytes = expectedBytes,
      onProgress = onProgress,
    )
    // The target is deleted before refreshing, and the single retry writes the file again from
    // scratch.
    if (raw?.statusCode == 401 && retryAfterRefresh) {
      target.delete()
      refreshAfterUnauthorized(tokens.accessToken)
      downloadAuthenticated(url, target, expectedBytes, onProgress, retryAfterRefresh = false)
      return
    }
    // Because awaitDownload leaves the body empty for error statuses, the resulting exception
    // carries only the HTTP status, with no server code or message.
    if (raw != null) {
      target.delete()
      throw raw.decodeFailure()
    }
  }

  // The request body is encoded before exchange, so a serialization failure throws before anything
  // is sent.
  private suspend fun <RequestType, ResponseType> post(
    url: HttpUrl,
    value: RequestType,
    requestSerializer: KSerializer<RequestType>,
    responseSerializer: KSerializer<ResponseType>,
    authenticated: Boolean = true,
  ): ResponseType {
    val body = json.encodeToString(requestSerializer, value).toRequestBody(JSON_MEDIA_TYPE)
    return exchange(
      builder = Request.Builder().url(url).post(body),
      serializer = responseSerializer,
      authenticated = authenticated,
    )
  }

  // The same builder is reused for the retry. Request.Builder.header replaces any existing value,
  // so the second pass overwrites Authorization with the access token re-read from the store after
  // rotation.
  private suspend fun <T> exchange(
    builder: Request.Builder,
    serializer: KSerializer<T>,
    authenticated: Boolean,
    locale: PlatformLocale? = null,
    retryAfterRefresh: Boolean = true,
  ): T {
    // Unauthenticated calls have null tokens, so their 401s are never retried. This matters for
    // rotate's own refresh post, which otherwise would try to re-enter the non-reentrant
    // refreshMutex.
    val tokens = if (authenticated) tokenStore.read() ?: throw authenticationRequired() else null
    builder.header("Accept", "application/json")
    builder.header(CENTRAL_VERSION_CODE_HEADER, config.centralVersionCode.toString())
    locale?.let { builder.header("Accept-Language", it.acceptLanguage) }
    tokens?.let { builder.header("Authorization", "Bearer ${it.accessToken}") }
    val response = await(builder.build())
    // Example: access token a1 gets a 401, refreshAfterUnauthorized stores a2, and the recursive
    // call sends a2 with retryAfterRefresh false.
    if (response.statusCode == 401 && tokens != null && retryAfterRefresh) {
      refreshAfterUnauthorized(tokens.accessToken)
      return exchange(builder, serializer, authenticated, locale, retryAfterRefresh = false)
    }
    if (response.statusCode !in 200..299) throw response.decodeFailure()
    return decode(serializer, response.body)
  }

  // Rotation is keyed on the access token that was rejected. Two calls fail with a1; the first to
  // take the lock rotates to a2, and the second sees a2, which differs from a1, so it returns the
  // stored tokens.
  private suspend fun refreshAfterUnauthorized(failedAccessToken: String): DeviceTokens =
    refreshMutex.withLock {
      // Only rotate if no other caller has replaced the rejected access token yet.
      val current = tokenStore.read() ?: throw authenticationRequired()
      if (current.accessToken == failedAccessToken) rotate(current.refreshToken) else current
    }

  // Called only while refreshMutex is held. The refresh post is unauthenticated, so its 401 is not
  // retried, and on success the new tokens are written to the store before returning.
  private suspend fun rotate(refreshToken: String): DeviceTokens {
    return try {
      post(
        endpoint("device-auth", "refresh"),
        RefreshRequest(refreshToken),
        RefreshRequest.serializer(),
        DeviceTokens.serializer(),
        authenticated = false,
      ).also(tokenStore::write)
    } catch (exception: ApiException.Http) {
      // Only 401 and 403 clear the tokens, which makes later calls fail with
      // authenticationRequired. Network errors, 5xx responses and decode failures leave the stored
      // tokens in place for a later attempt.
      if (exception.statusCode == 401 || exception.statusCode == 403) tokenStore.clear()
      throw exception
    }
  }

  // Each segment is added with addPathSegment, which percent-encodes it, so ids, slugs and skin
  // ids each stay a single segment under the base path.
  private fun endpoint(vararg segments: String): HttpUrl = config.validatedBaseUrl.newBuilder().apply {
    segments.forEach { addPathSegment(it) }
  }.build()

  // Bridges OkHttp's asynchronous enqueue to a suspending call; the body is read on OkHttp's
  // callback thread before the coroutine resumes.
  private suspend fun awaitBytes(request: Request): RawBytes = suspendCancellableCoroutine { continuation ->
    val call = httpClient.newCall(request)
    // If the coroutine is cancelled, the in-flight HTTP call is cancelled too.
    continuation.invokeOnCancellation { call.cancel() }
    call.enqueue(object : Callback {
      override fun onFailure(call: Call, error: IOException) {
        continuation.resumeWithException(ApiException.Network(error))
      }

      // The response is closed in finally whether reading the body succeeds or throws, so the
      // connection is always released.
      override fun onResponse(call: Call, response: Response) {
        try {
          val body = readLimitedBytes(response)
          continuation.resume(RawBytes(response.code, body))
        } catch (error: ApiException) {
          continuation.resumeWithException(error)
        } catch (error: IOException) {
          continuation.resumeWithException(ApiException.Network(error))
        } finally {
          response.close()
        }
      }
    })
  }

  // Same bridge as awaitBytes, except the capped body is returned as a UTF-8 string for JSON
  // decoding.
  private suspend fun await(request: Request): RawResponse = suspendCancellableCoroutine { continuation ->
    val call = httpClient.newCall(request)
    continuation.invokeOnCancellation { call.cancel() }
    call.enqueue(object : Callback {
      override fun onFailure(call: Call, error: IOException) {
        continuation.resumeWithException(ApiException.Network(error))
      }

      override fun onResponse(call: Call, response: Response) {
        try {
          val body = readLimitedBody(response)
          continuation.resume(RawResponse(response.code, body))
        } catch (error: ApiException) {
          continuation.resumeWithException(error)
        } catch (error: IOException) {
          continuation.resumeWithException(ApiException.Network(error))
        } finally {
          response.close()
        }
      }
    })
  }

  // Returns null once the file holds exactly expectedBytes; returns a RawResponse with an empty
  // body for a status outside 2xx; otherwise throws after deleting the target.
  private suspend fun awaitDownload(
    request: Request,
    target: File,
    expectedBytes: Long,
    onProgress: (Long) -> Unit,
  ): RawResponse? = suspendCancellableCoroutine { continuation ->
    val call = downloadClient.newCall(request)
    // Cancellation also deletes the target, so no partial APK remains.
    continuation.invokeOnCancellation {
      call.cancel()
      target.delete()
    }
    call.enqueue(object : Callback {
      override fun onFailure(call: Call, error: IOException) {
        target.delete()
        continuation.resumeWithException(ApiException.Network(error))
      }

      override fun onResponse(call: Call, response: Response) {
        try {
          // The error body is not read, which is why callers of this method get an empty body for
          // failed statuses.
          if (response.code !in 200..299) {
            response.close()
            continuation.resume(RawResponse(response.code, ""))
            return
          }
          // contentLength is -1 when the server does not declare a length, and then only the
          // streaming check below applies. Example: expected 1000 with a declared 1200 is rejected
          // before anything is written.
          val contentLength = response.body?.contentLength() ?: -1L
          if (contentLength > expectedBytes) {
            throw ApiException.MalformedResponse(IllegalStateException("Update download exceeds its manifest"))
          }
          response.body?.byteStream()?.use { input ->
            target.outputStream().use { output ->
              val buffer = ByteArray(64 * 1024)
              var downloaded = 0L
              while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                downloaded += read.toLong()
                // The check runs before the write, so no bytes past expectedBytes reach the file.
                // Example: expected 100000, first read 65536, second read brings the total to
                // 131072 and throws, leaving 65536 bytes that the catch block deletes.
                if (downloaded > expectedBytes) {
                  throw ApiException.MalformedResponse(IllegalStateException("Update download exceeds its manifest"))
                }
                output.write(buffer, 0, read)
                // Invoked on OkHttp's callback thread with the cumulative byte count, not the size
                // of each chunk.
                onProgress(downloaded)
              }
              // Catches a body that ends early, such as 90000 bytes when 100000 were expected.
              if (downloaded != expectedBytes) {
                throw ApiException.MalformedResponse(IllegalStateException("Update download size mismatch"))
              }
            }
          } ?: throw ApiException.MalformedResponse(IllegalStateException("Update download returned no content"))
          // Rechecks the length on disk after both streams are closed, comparing what was written
          // against the manifest size.
          if (target.length() != expectedBytes) {
            throw ApiException.MalformedResponse(IllegalStateException("Update download size mismatch"))
          }
          continuation.resume(null)
        } catch (error: ApiException) {
          target.delete()
          continuation.resumeWithException(error)
        } catch (error: IOException) {
          target.delete()
          continuation.resumeWithException(ApiException.Network(error))
        } finally {
          response.close()
        }
      }
    })
  }

  // Reads at most maximumResponseBytes + 1 bytes. A declared Content-Length above the cap fails
  // immediately; otherwise reading the one extra byte is what shows the body is too large.
  private fun readLimitedBytes(response: Response): ByteArray {
    val body = response.body ?: return ByteArray(0)
    if (body.contentLength() > config.maximumResponseBytes) {
      throw ApiException.ResponseTooLarge(config.maximumResponseBytes)
    }
    val source = body.source()
    val buffer = Buffer()
    // Example with a cap of 1000: reads stop once the buffer holds 1001 bytes, the next pass sees
    // remaining 0 and throws, while a body of exactly 1000 bytes reaches end of stream and is
    // accepted.
    val limitExceededSignal = config.maximumResponseBytes + 1L
    while (true) {
      val remaining = limitExceededSignal - buffer.size
      if (remaining <= 0L) {
        throw ApiException.ResponseTooLarge(config.maximumResponseBytes)
      }
      // Each read is capped at the smaller of Kotlin's 8 KiB DEFAULT_BUFFER_SIZE and the bytes
      // left before the signal, so the buffer never grows past the cap plus one.
      if (source.read(buffer, minOf(DEFAULT_BUFFER_SIZE.toLong(), remaining)) == -1L) {
        break
      }
    }
    if (buffer.size > config.maximumResponseBytes) {
      throw ApiException.ResponseTooLarge(config.maximumResponseBytes)
    }
    return buffer.readByteArray()
  }

  // Identical capped read to readLimitedBytes, but returns the body decoded as UTF-8.
  private fun readLimitedBody(response: Response): String {
    val body = response.body ?: return ""
    if (body.contentLength() > config.maximumResponseBytes) {
      throw ApiException.ResponseTooLarge(config.maximumResponseBytes)
    }
    val source = body.source()
    val buffer = Buffer()
    val limitExceededSignal = config.maximumResponseBytes + 1L
    while (true) {
      val remaining = limitExceededSignal - buffer.size
      if (remaining <= 0L) {
        throw ApiException.ResponseTooLarge(config.maximumResponseBytes)
      }
      if (source.read(buffer, minOf(DEFAULT_BUFFER_SIZE.toLong(), remaining)) == -1L) {
        break
      }
    }
    if (buffer.size > config.maximumResponseBytes) {
      throw ApiException.ResponseTooLarge(config.maximumResponseBytes)
    }
    return buffer.readUtf8()
  }

  // SerializationException and any other IllegalArgumentException raised while decoding, such as
  // one thrown from a model constructor, are both reported as MalformedResponse.
  private fun <T> decode(serializer: KSerializer<T>, body: String): T {
    try {
      return json.decodeFromString(serializer, body)
    } catch (exception: SerializationException) {
      throw ApiException.MalformedResponse(exception)
    } catch (exception: IllegalArgumentException) {
      throw ApiException.MalformedResponse(exception)
    }
  }

  // The error body is parsed leniently: an empty or non-JSON body, or any other exception, gives
  // null code and message. The HTTP status is used rather than the envelope's statusCode, and the
  // message is cut to 500 characters.
  private fun RawResponse.decodeFailure(): ApiException.Http {
    val parsed = try {
      json.decodeFromString(ErrorEnvelope.serializer(), body)
    } catch (exception: Exception) {
      null
    }
    return ApiException.Http(
      statusCode = statusCode,
      apiCode = parsed?.code,
      safeMessage = parsed?.message?.take(MAXIMUM_ERROR_MESSAGE_LENGTH),
    )
  }

  // Used when no tokens are stored, so callers get the same 401 ApiException.Http shape as a
  // server rejection, with AUTHENTICATION_REQUIRED as the code.
  private fun authenticationRequired(): ApiException.Http =
    ApiException.Http(401, "AUTHENTICATION_REQUIRED", null)

  private data class RawResponse(val statusCode: Int, val body: String)

  private data class RawBytes(val statusCode: Int, val body: ByteArray)

  @Serializable
  private data class RefreshRequest(val refreshToken: String)

  @Serializable
  private data class ErrorEnvelope(
    val statusCode: Int? = null,
    val code: String? = null,
    val message: String? = null,
  )

  // Has no properties, so it encodes as an empty JSON object.
  @Serializable
  private class LogoutRequest

  // The default lets a logout reply without an ok field still decode successfully.
  @Serializable
  private data class LogoutResponse(val ok: Boolean = false)

  private companion object {
    val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    const val MAXIMUM_ERROR_MESSAGE_LENGTH = 500
    const val CENTRAL_VERSION_CODE_HEADER = "X-BranoRel-Central-Version-Code"
    /**
     * 1024 × 1024 × 1024 = 1,073,741,824 bytes, the upper bound that downloadAppUpdate enforces on
     * expectedBytes.
     */
    const val MAXIMUM_APK_BYTES = 1024L * 1024L * 1024L
  }
}
