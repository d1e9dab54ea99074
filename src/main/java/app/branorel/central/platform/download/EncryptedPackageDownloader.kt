/*
 * Downloads an authorized package into a file named from its package ID, hash and extension,
 * resuming an interrupted transfer where possible. download checks the authorization and URL
 * first. It returns an existing file of the authorized size at once; otherwise transfer streams
 * bytes into a .part file. The request is ranged when earlier bytes are on disk. await turns
 * OkHttp's callback-based call into a suspension, and the .part file is moved onto the final name
 * only after its length matches the authorized size.
 */
package app.branorel.central.platform.download

import app.branorel.central.platform.api.ApiException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * With callTimeout 0 there is no limit on the whole call, so a long download is bounded only by
 * the 30-second read and write timeouts between chunks.
 */
class EncryptedPackageDownloader(
    rootDirectory: File,
    private val debugBuild: Boolean,
    private val centralVersionCode: Int,
    private val accessTokenProvider: () -> String? = { null },
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .build(),
) {
    // Default destination, and the only directory clearCachedPackages scans.
    private val downloadsDirectory = File(rootDirectory, "audio/downloads")

    suspend fun download(
        authorization: DownloadAuthorization,
        extension: String = "evsenc02",
        destinationDirectory: File = downloadsDirectory,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): File {
        // Validation runs before any file is touched, and the patterns allow no path separators in
        // the ID or hash. Failures from require surface as IllegalArgumentException, not
        // PackageDownloadException.
        validateAuthorization(authorization)
        require(centralVersionCode > 0)
        val url = validateUrl(authorization.url)
        destinationDirectory.mkdirs()
        val finalFile = File(
            destinationDirectory,
            "${authorization.packageId}-${authorization.packageHash}.$extension",
        )
        // A finished file is recognized by length alone; its content is not compared with the hash
        // here. Progress is still reported as complete.
        if (finalFile.isFile && finalFile.length() == authorization.sizeBytes) {
            onProgress(authorization.sizeBytes, authorization.sizeBytes)
            return finalFile
        }
        if (finalFile.exists()) finalFile.delete()
        val partFile = File(
            destinationDirectory,
            "${authorization.packageId}-${authorization.packageHash}.$extension.part",
        )
        // A .part longer than the authorized size cannot be a prefix of the package, so it is
        // dropped and the download starts over. A shorter one is kept and resumed.
        if (partFile.length() > authorization.sizeBytes) partFile.delete()
        if (partFile.length() < authorization.sizeBytes) {
            transfer(url, partFile, authorization.sizeBytes, onProgress)
        }
        // transfer caps the bytes at expectedSize, but a stream that ends early leaves a short
        // .part, caught here. That file stays on disk, so a later call resumes from it.
        if (partFile.length() != authorization.sizeBytes) {
            throw PackageDownloadException("Downloaded package size does not match authorization")
        }
        atomicMove(partFile, finalFile)
        return finalFile
    }

    // Only the default extension and its .part are matched, so files written with another
    // extension or to another directory are left alone.
    fun clearCachedPackages() {
        downloadsDirectory.listFiles().orEmpty()
            .filter { file ->
                file.isFile &&
                    (file.name.endsWith(".evsenc02") || file.name.endsWith(".evsenc02.part"))
            }
            .forEach(File::delete)
    }

    private suspend fun transfer(
        url: HttpUrl,
        partialFile: File,
        expectedSize: Long,
        onProgress: (Long, Long) -> Unit,
    ) {
        // A missing file has length 0, so a fresh download sends no Range header.
        val existingSize = partialFile.length()
        val request = Request.Builder()
            .url(url)
            .get()
            .header("X-BranoRel-Central-Version-Code", centralVersionCode.toString())
            .apply {
                accessTokenProvider()?.let { token ->
                    header("Authorization", "Bearer $token")
                }
                // Resume a partial download from where it stopped
                if (existingSize > 0L) header("Range", "bytes=$existingSize-")
            }
            .build()
        // Only a 206 to a ranged request counts as a resume, and its Content-Range must start at
        // the first missing byte: existingSize 1000 needs a value starting with "bytes 1000-". A
        // 200 means the whole body is coming, so the stream below opens without append and
        // truncates the .part.
        await(request) { response ->
            val resumed = existingSize > 0L && response.code == 206
            if (resumed) {
                val expectedRange = "bytes $existingSize-"
                val actual = response.header("Content-Range")
                if (actual == null || !actual.startsWith(expectedRange)) {
                    throw PackageDownloadException(
                        "Invalid Content-Range for resumed package",
                    )
                }
            } else if (response.code != 200 && response.code != 206) {
                throw PackageDownloadException(
                    "Package download failed with HTTP ${response.code}",
                )
            }
            var completed = if (resumed) existingSize else 0L
            val body = response.body
                ?: throw PackageDownloadException("Package download response is empty")
            FileOutputStream(partialFile, resumed).use { output ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(BUFFER_BYTES)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        completed += read
                        // Checked before writing, so the file never grows past expectedSize. With
                        // 100 expected and 90 completed, a 20-byte read makes 110 and throws
                        // without writing those bytes.
                        if (completed > expectedSize) {
                            throw PackageDownloadException(
                                "Package download exceeded authorized size",
                            )
                        }
                        output.write(buffer, 0, read)
                        // Runs on the thread OkHttp uses for the callback, not on the caller's
                        // coroutine dispatcher.
                        onProgress(completed, expectedSize)
                    }
                    // Forces the written bytes to storage before the file is closed and later
                    // moved into place.
                    output.fd.sync()
                }
            }
        }
    }

    // Suspends until consume has read the whole response inside onResponse. Any exception it
    // throws, including PackageDownloadException, resumes the caller with that error. Cancelling
    // the coroutine cancels the call, and the isActive checks skip resuming a continuation that
    // has already finished.
    private suspend fun await(request: Request, consume: (Response) -> Unit) {
        suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(ApiException.Network(error))
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // response.use closes the response whether consume returns or throws.
                    runCatching { response.use(consume) }
                        .onSuccess {
                            if (continuation.isActive) continuation.resume(Unit)
                        }
                        .onFailure { error ->
                            if (continuation.isActive) continuation.resumeWithException(error)
                        }
                }
            })
        }
    }

    // The ID must be a lowercase UUID with a version digit from 1 to 8 and a variant of 8, 9, a or
    // b. The hash must be 64 lowercase hex characters, and the size must lie between 1 and
    // MAXIMUM_PACKAGE_BYTES inclusive.
    private fun validateAuthorization(authorization: DownloadAuthorization) {
        require(UUID_PATTERN.matches(authorization.packageId)) {
            "Download package ID is invalid"
        }
        require(SHA256_PATTERN.matches(authorization.packageHash)) {
            "Download package hash is invalid"
        }
        require(authorization.sizeBytes in 1L..MAXIMUM_PACKAGE_BYTES) {
            "Download package size is invalid"
        }
    }

    // An unparsable string throws PackageDownloadException, while credentials or a disallowed
    // scheme throw IllegalArgumentException. Plain http passes only in debug builds and only to
    // DEBUG_CLEARTEXT_HOSTS.
    private fun validateUrl(value: String): HttpUrl {
        val url = value.toHttpUrlOrNull()
            ?: throw PackageDownloadException("Package download URL is invalid")
        require(url.username.isEmpty() && url.password.isEmpty()) {
            "Package download URL must not contain credentials"
        }
        val secure = url.scheme == "https"
        val developmentCleartext = debugBuild &&
            url.scheme == "http" && url.host in DEBUG_CLEARTEXT_HOSTS
        require(secure || developmentCleartext) {
            "Package download URL must use HTTPS"
        }
        return url
    }

    // Both attempts pass REPLACE_EXISTING, so a file already at the destination is overwritten. If
    // the fallback also fails, its exception propagates out of download.
    private fun atomicMove(source: File, destination: File) {
        runCatching {
            Files.move(
                source.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        }.getOrElse {
            // Fall back to a plain move where an atomic one isn't supported
            Files.move(
                source.toPath(),
                destination.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
    }

    companion object {
        private const val BUFFER_BYTES = 64 * 1024
        private const val MAXIMUM_PACKAGE_BYTES = 2147483648L
        private val UUID_PATTERN = Regex(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}" +
                "-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
        )
        private val SHA256_PATTERN = Regex("^[a-f0-9]{64}$")
        private val DEBUG_CLEARTEXT_HOSTS = setOf("localhost", "127.0.0.1", "10.0.2.2")
    }
}
