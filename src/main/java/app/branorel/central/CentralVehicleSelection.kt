/*
 * Loads vehicle artwork for a path through RemoteCatalogArtwork, returning null when unavailable.
 */
package app.branorel.central

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadAssetVehicleArtwork(context: Context, path: String): Bitmap? {
    // RemoteCatalogArtwork.load blocks on the network, so it runs off the caller's thread.
    return withContext(Dispatchers.IO) { RemoteCatalogArtwork.load(context, path) }
}
