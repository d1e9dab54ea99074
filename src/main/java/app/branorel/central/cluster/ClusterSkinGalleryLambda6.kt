/*
 * Holds the arguments of one clusterSkinGalleryItem call so that Compose can run that call again
 * when it invokes this object with a Composer and change flags.
 */
package app.branorel.central.cluster

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap

internal class ClusterSkinGalleryLambda6(
    val card: SkinCard,
    val bitmap: ImageBitmap?,
    val isSelected: Boolean,
    val isEnabled: Boolean,
    val isPending: Boolean,
    val isUpdating: Boolean,
    val fraction: Float?,
    val isBusy: Boolean,
        val onClick: () -> Unit,
        val modifier: Modifier,
        val inwardSlot: Int,
        val seatCount: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Setting the lowest bit of the flags forces the item to be recomposed rather than skipped.
     */
    override operator fun invoke(p1: Composer, p2: Int) { clusterSkinGalleryItem(card, bitmap, isSelected, isEnabled, isPending, isUpdating, fraction, isBusy, onClick, modifier, inwardSlot, seatCount, p1, updateChangedFlags(p2 or 1)) }
}
