/*
 * The sound buttons for the vehicle shown in the garage, by its state: its download running (the
 * download's own label, which cancels when it can), its activation running, active (deactivate),
 * installed (activate), for sale (purchase), bought but not installed (download), or unavailable.
 * An installed sound with a newer version also offers the update. The last activation error for
 * this vehicle is shown under the buttons, and while another vehicle plays, its name.
 */
package app.branorel.central

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun GarageSoundActions(
    vehicle: BranoRelVehicleUi,
    active: BranoRelVehicleUi?,
    activeVehicleId: String?,
    activatingVehicleId: String?,
    activationError: BranoRelVehicleActivationError?,
    downloadingVehicleId: String?,
    downloadActionLabel: String?,
    downloadCanBeCanceled: Boolean,
    onCancelDownload: () -> Unit,
    onActivateSound: (String) -> Unit,
    onPurchaseSound: (String) -> Unit,
    onDownloadSound: (String) -> Unit,
    onDeactivateSound: (String) -> Unit,
    labels: BranoRelGarageLabels,
    fontFamily: FontFamily,
    modifier: Modifier = Modifier,
) {
    val id = vehicle.id
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when {
            downloadingVehicleId == id -> GarageActionButton(
                downloadActionLabel ?: labels.pleaseWait, fontFamily, primary = false,
                enabled = downloadCanBeCanceled, onClick = onCancelDownload,
            )
            activatingVehicleId == id -> GarageActionButton(labels.activating, fontFamily, enabled = false) {}
            activeVehicleId == id -> GarageActionButton(labels.deactivateSound, fontFamily, primary = false) { onDeactivateSound(id) }
            vehicle.soundAvailable -> GarageActionButton(labels.activateSound, fontFamily) { onActivateSound(id) }
            vehicle.purchaseAvailable -> GarageActionButton(labels.purchaseSound, fontFamily) { onPurchaseSound(id) }
            vehicle.downloadAvailable -> GarageActionButton(labels.downloadSound, fontFamily) { onDownloadSound(id) }
            else -> GarageActionButton(labels.soundUnavailable, fontFamily, enabled = false) {}
        }
        if (vehicle.updateAvailable && vehicle.soundAvailable && downloadingVehicleId != id) {
            GarageActionButton(labels.updateSound, fontFamily, primary = false) { onDownloadSound(id) }
        }
        val reason = activationError?.takeIf { it.vehicleId == id }?.message
            ?: vehicle.unavailableReason.takeUnless { vehicle.soundAvailable }
        reason?.let { GarageText(it, fontFamily, 12.sp, color = Color(0xFFFFB4AB)) }
        if (active != null && active.id != id) {
            GarageText("${labels.active}: ${active.displayName}", fontFamily, 12.sp, color = GarageColors.Muted, maxLines = 1)
        }
    }
}

@Composable
private fun GarageActionButton(
    label: String,
    fontFamily: FontFamily,
    primary: Boolean = true,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
    val shape = RoundedCornerShape(14.dp)
    val text: @Composable () -> Unit = {
        GarageText(label, fontFamily, 15.sp, color = if (primary && enabled) Color.Black else GarageColors.Text, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
    if (primary) {
        Button(onClick, modifier, enabled, shape, ButtonDefaults.buttonColors(containerColor = GarageColors.Lime)) { text() }
    } else {
        OutlinedButton(onClick, modifier, enabled, shape) { text() }
    }
}
