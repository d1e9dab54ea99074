/*
 * Bridges an asynchronous OkHttp callback to a suspended coroutine that waits for a status code
 * and raw bytes. A transport failure resumes with ApiException.Network. A response has its bytes
 * read through the API's readLimitedBytes. Errors while reading are mapped: an ApiException passes
 * through, an IOException becomes Network, and anything else becomes MalformedResponse.
 */
package app.branorel.central.platform.api

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class AwaitBytesCallback(
    private val continuation: CancellableContinuation<OkHttpCentralApi.RawBytes>,
    private val api: OkHttpCentralApi,
) : Callback {
    override fun onFailure(call: Call, error: IOException) {
        // isActive is false once the coroutine is cancelled or already resumed, so it is never
        // resumed twice.
        if (continuation.isActive) continuation.resumeWithException(ApiException.Network(error))
    }

    override fun onResponse(call: Call, response: Response) {
        runCatching {
            // use closes the response even when reading the bytes throws.
            response.use {
                val result = OkHttpCentralApi.RawBytes(it.code, api.readLimitedBytes(it))
                if (continuation.isActive) continuation.resume(result)
            }
        }.onFailure { error ->
            if (continuation.isActive) {
                continuation.resumeWithException(
                    when (error) {
                        is ApiException -> error
                        is IOException -> ApiException.Network(error)
                        else -> ApiException.MalformedResponse(error)
                    },
                )
            }
        }
    }
}
