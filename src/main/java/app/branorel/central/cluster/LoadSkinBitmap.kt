/*
 * Picks a card's preview image. Skins awaiting download or update try the library's stored
 * screenshot first.
 */
package app.branorel.central.cluster

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import app.branorel.central.webskin.SkinLibrary
import app.branorel.central.webskin.WebSkinCatalog

internal suspend fun loadSkinBitmap(card: SkinCard, context: Context): Bitmap? {
    // A missing screenshot, or one that fails to decode, falls through to the catalog's
    // screenshot.
    if (card.pendingDownload || card.updateAvailable) {
        SkinLibrary.screenshot(context, card.skinId)
            ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            ?.let { return it }
    }
    return WebSkinCatalog.loadScreenshot(context, card.skinId)
}
