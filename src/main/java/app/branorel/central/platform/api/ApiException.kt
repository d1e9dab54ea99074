/*
 * Puts every API client failure under one sealed IOException type, so callers can catch them all
 * at once or branch on the subtype: configuration, insecure endpoint, network, decoding, size and
 * HTTP status errors.
 */
package app.branorel.central.platform.api

import java.io.IOException

sealed class ApiException(message: String, cause: Throwable? = null) : IOException(message, cause) {
    class Configuration(message: String) : ApiException(message)

    /**
     * EndpointPolicy passes the redacted form of the URL here, not the raw value.
     */
    class InsecureEndpoint(val url: String) : ApiException("Insecure API endpoint is not allowed")

    class Network(cause: java.io.IOException) : ApiException("Network request failed", cause)

    class MalformedResponse(cause: Throwable? = null) : ApiException("API response could not be decoded", cause)

    class ResponseTooLarge(val maximumBytes: Long) : ApiException("API response exceeded $maximumBytes bytes")

    class Http(
        val statusCode: Int,
        val apiCode: String?,
        val safeMessage: String?,
    ) : ApiException("API request failed with HTTP $statusCode")
}
