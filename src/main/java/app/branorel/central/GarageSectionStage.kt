/*
 * The rounded panel a garage section is drawn on. The content receives the modifier that fills
 * the panel, and adds its own padding and scrolling to it.
 */
package app.branorel.central

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
internal fun GarageSectionStage(modifier: Modifier, content: @Composable (Modifier) -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    Box(
        modifier = modifier
            .background(GarageColors.Background)
            .padding(12.dp)
            .clip(shape)
            .background(GarageColors.Panel)
            .border(1.dp, GarageColors.Border, shape),
    ) {
        content(Modifier.fillMaxSize())
    }
}
