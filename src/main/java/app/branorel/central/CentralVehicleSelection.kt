/*
 * Loads vehicle artwork for a path through RemoteCatalogArtwork, returning null when unavailable.
 */
package app.branorel.central

import android.content.Context
import android.graphics.Bitmap

private suspend fun loadAssetVehicleArtwork(context: Context, path: String): Bitmap? {
    return RemoteCatalogArtwork.load(context, path)
}
