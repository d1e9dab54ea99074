/*
 * Downloads a card's skin and publishes progress at most once per whole percent. It then refreshes
 * the library and clears the in-progress state. Finally it either selects the card or records its
 * skin as failed.
 */
package app.branorel.central.cluster

import android.content.Context

import androidx.compose.runtime.MutableState

import app.branorel.central.evsoundcast.projection.ClusterDashboard
import app.branorel.central.webskin.SkinLibrary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Downloads the card's skin, reporting whole-percent progress to [downloadFraction]
 * through [scope], then refreshes the library. Selects the card on success, or
 * marks it as failed otherwise.
 */
private suspend fun CoroutineScope.downloadSkinCard(card: SkinCard, context: Context, scope: CoroutineScope, downloadingId: MutableState<String?>, downloadFraction: MutableState<Float?>, failedId: MutableState<String?>, onSelect: (ClusterDashboard) -> Unit) {
    // Starting at -1 makes sure the first reported percent, even 0, is published.
    var lastPercent = -1
    val result = runCatching {
        SkinLibrary.download(context, card.skinId) { received, total ->
            if (total > 0L) {
                // Integer division: 512 of 2048 bytes gives 25. Totals of 0 or less are skipped,
                // which avoids dividing by zero.
                val percent = (received * 100 / total).toInt()
                if (percent != lastPercent) {
                    lastPercent = percent
                    scope.launch { downloadFraction.value = (percent / 100f).coerceIn(0f, 1f) }
                }
            }
        }
    }
    // Refresh errors are swallowed, so the state below is reset in every case.
    runCatching { SkinLibrary.refresh(context) }
    downloadingId.value = null
    downloadFraction.value = null
    // Only the download result decides success; a failed refresh does not.
    if (result.isSuccess) onSelect(card.dashboard) else failedId.value = card.skinId
}
