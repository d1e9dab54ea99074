/*
 * Carries the API client settings and rejects bad ones at construction, so any live instance has a
 * checked base URL, positive timeouts and version code, and a response cap between 1 byte and 8
 * MiB.
 */
package app.branorel.central.platform.api

import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl

data class ApiConfig(
    val baseUrl: String,
    val debugBuild: Boolean,
    val centralVersionCode: Int,
    val connectTimeoutMillis: Long = TimeUnit.SECONDS.toMillis(10L),
    val readTimeoutMillis: Long = TimeUnit.SECONDS.toMillis(20L),
    val writeTimeoutMillis: Long = TimeUnit.SECONDS.toMillis(20L),
    val callTimeoutMillis: Long = TimeUnit.SECONDS.toMillis(30L),
    val maximumResponseBytes: Long = 2L * 1024 * 1024,
) {
    /**
     * This initializer runs before the init block because Kotlin runs them in declaration order,
     * so a bad URL fails with an ApiException before any require check can fail.
     */
    val validatedBaseUrl: HttpUrl = EndpointPolicy.validate(baseUrl, debugBuild)

    init {
        require(connectTimeoutMillis > 0)
        require(centralVersionCode > 0)
        require(readTimeoutMillis > 0)
        require(writeTimeoutMillis > 0)
        require(callTimeoutMillis > 0)
        require(maximumResponseBytes in 1..MAXIMUM_ALLOWED_RESPONSE_BYTES)
    }

    private companion object {
        const val MAXIMUM_ALLOWED_RESPONSE_BYTES: Long = 8L * 1024 * 1024
    }
}
