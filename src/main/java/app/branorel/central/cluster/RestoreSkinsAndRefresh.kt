/*
 * Restores cached skins first, then refreshes skin availability with the same context.
 */
package app.branorel.central.cluster

import android.content.Context
import app.branorel.central.webskin.SkinLibrary
import app.branorel.central.webskin.WebSkinAvailability

internal suspend fun restoreSkinsAndRefresh(context: Context) {
    SkinLibrary.restoreLocal(context)
    WebSkinAvailability.refresh(context)
}
