/*
 * Streams a 2xx OkHttp response into a target file and resumes the waiting coroutine, holding the
 * byte count to expectedBytes. While writing, it reports the running total through onProgress
 * after each chunk and resumes with null. Any other status resumes with a RawResponse whose body
 * comes from readLimitedBody. Each failure path deletes the target before resuming with an
 * ApiException.
 */
package app.branorel.central.platform.api

import java.io.File
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class AwaitDownloadCallback(
    private val target: File,
    private val continuation: CancellableContinuation<OkHttpCentralApi.RawResponse?>,
    private val api: OkHttpCentralApi,
    private val expectedBytes: Long,
    private val onProgress: (Long) -> Unit,
) : Callback {
    override fun onFailure(call: Call, error: IOException) {
        // Removes any partial file before reporting the network error.
        target.delete()
        if (continuation.isActive) continuation.resumeWithException(ApiException.Network(error))
    }

    override fun onResponse(call: Call, response: Response) {
        runCatching {
            response.use {
                // A successful download resumes with null; any other status resumes with the raw response.
                val result = if (it.code in 200..299) {
                    val body = checkNotNull(it.body) { "Update response has no body" }
                    // A length of -1 means none was declared. Otherwise it must equal
                    // expectedBytes, so a declared 2048 passes only when expectedBytes is 2048. A
                    // mismatch is reported as MalformedResponse.
                    require(body.contentLength() == -1L || body.contentLength() == expectedBytes) {
                        "Update Content-Length does not match signed manifest"
                    }
                    target.parentFile?.mkdirs()
                    var total = 0L
                    body.byteStream().use { input ->
                        target.outputStream().buffered().use { output ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                val read = input.read(buffer)
                                if (read == -1) break
                                // With expectedBytes of 1000, a read taking total from 990 to 1010
                                // fails before those bytes are written.
                                total += read
                                // Abort as soon as the stream grows past the size from the signed manifest.
                                require(total <= expectedBytes) { "Update exceeds signed size" }
                                output.write(buffer, 0, read)
                                onProgress(total)
                            }
                        }
                    }
                    // This catches a body that ends early: with no Content-Length, 900 bytes
                    // against an expected 1000 fail only here.
                    require(total == expectedBytes) { "Update size does not match signed manifest" }
                    null
                } else OkHttpCentralApi.RawResponse(it.code, api.readLimitedBody(it))
                if (continuation.isActive) continuation.resume(result)
            }
        }.onFailure { error ->
            target.delete()
            // IllegalArgumentException from the size checks becomes MalformedResponse, while
            // socket or disk IOExceptions become Network.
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
