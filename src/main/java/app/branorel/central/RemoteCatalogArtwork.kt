package app.branorel.central

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request

internal object RemoteCatalogArtwork {
  private const val DISK_CACHE_BYTES = 128L * 1024L * 1024L
  private const val MAX_ARTWORK_BYTES = 8 * 1024 * 1024

  private val memoryCache = object : LruCache<String, Bitmap>(
    (Runtime.getRuntime().maxMemory() / 8L / 1024L).coerceIn(8L * 1024L, 32L * 1024L).toInt(),
  ) {
    // Counts in KiB to match the limit, with a minimum of 1 so tiny bitmaps still use room.
    override fun sizeOf(key: String, value: Bitmap): Int = (value.allocationByteCount / 1024).coerceAtLeast(1)
  }
  private val offlineCacheControl = CacheControl.Builder().onlyIfCached().maxStale(Int.MAX_VALUE, TimeUnit.SECONDS).build()

  @Volatile
  private var client: OkHttpClient? = null

  fun load(context: Context, url: String): Bitmap? {
    synchronized(memoryCache) { memoryCache[url] }?.let { return it }
    val request = Request.Builder().url(url).get().build()
    // Falls back to any stale copy in the HTTP disk cache when the network fetch fails.
    val bytes = execute(client(context), request) ?: execute(client(context), request.newBuilder().cacheControl(offlineCacheControl).build())
      ?: return null
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
    synchronized(memoryCache) { memoryCache.put(url, bitmap) }
    return bitmap
  }

  private fun client(context: Context): OkHttpClient {
    client?.let { return it }
    // This is double-checked locking on a volatile field, so concurrent first calls share one
    // client and one cache directory.
    return synchronized(this) {
      client ?: OkHttpClient.Builder()
        .cache(Cache(File(context.applicationContext.cacheDir, "catalog-artwork-http"), DISK_CACHE_BYTES))
        .retryOnConnectionFailure(true)
        .build()
        .also { client = it }
    }
  }

  /**
   * Any exception, including an oversize body, becomes null, and that null makes load try the
   * cache-only request.
   */
  private fun execute(client: OkHttpClient, request: Request): ByteArray? = try {
    client.newCall(request).execute().use { response ->
      response.takeIf { it.isSuccessful }?.body?.takeIf {
        // An unknown length is reported as -1 and passes this check, so readLimited enforces the
        // cap while reading.
        it.contentLength() <= MAX_ARTWORK_BYTES && (it.contentType()?.toString().orEmpty().startsWith("image/"))
      }?.byteStream()?.use { it.readLimited(MAX_ARTWORK_BYTES) }
    }
  } catch (throwable: Throwable) {
    null
  }

  private fun InputStream.readLimited(maximumBytes: Int): ByteArray {
    val output = ByteArrayOutputStream()
    var total = 0
    val buffer = ByteArray(8 * 1024)
    while (true) {
      val read = read(buffer)
      if (read < 0) return output.toByteArray()
      total += read
      require(total <= maximumBytes) { "Catalog artwork is too large" }
      output.write(buffer, 0, read)
    }
  }
}
