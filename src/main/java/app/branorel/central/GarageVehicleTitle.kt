/*
 * The selected vehicle's name: its brand logo artwork (when it has one) beside the brand (small, muted) over the
 * model (large).
 */
package app.branorel.central

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun GarageVehicleTitle(
    vehicle: BranoRelVehicleUi,
    artwork: @Composable (BranoRelVehicleUi, BranoRelVehicleArtworkRole, Modifier) -> Unit,
    fontFamily: FontFamily,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val logo = BranoRelVehicleArtworkRole.BrandLogo
        if (vehicle.artwork.keyFor(logo) != null || vehicle.artwork.fallbackKeyFor(logo) != null) {
            artwork(vehicle, logo, Modifier.fillMaxHeight().aspectRatio(1f))
        }
        Column(Modifier.weight(1f)) {
            if (vehicle.brand.isNotBlank()) {
                GarageText(vehicle.brand.uppercase(), fontFamily, 13.sp, color = GarageColors.Muted, maxLines = 1)
            }
            GarageText(vehicle.model, fontFamily, 22.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            if (vehicle.tagline.isNotBlank()) {
                GarageText(vehicle.tagline, fontFamily, 12.sp, color = GarageColors.Muted, maxLines = 1)
            }
        }
    }
}
