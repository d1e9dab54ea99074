/*
 * Bundles every input of the garage sound actions for one vehicle into a composable function value
 * that takes only a Modifier. A caller can pass this actions slot around and supply the layout
 * modifier later. Invoking it renders GarageSoundActions with all stored values plus that
 * modifier.
 */
package app.branorel.central

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily

internal class CarsPaneActions(val vehicle: BranoRelVehicleUi,
    val active: BranoRelVehicleUi?,
    val activeVehicleId: String?,
    val activatingVehicleId: String?,
    val activationError: BranoRelVehicleActivationError?,
    val downloadingVehicleId: String?,
    val downloadActionLabel: String?,
    val downloadCanBeCanceled: Boolean,
    val onCancelDownload: () -> Unit,
    val onActivateSound: (String) -> Unit,
    val onPurchaseSound: (String) -> Unit,
    val onDownloadSound: (String) -> Unit,
    val onDeactivateSound: (String) -> Unit,
    val labels: BranoRelGarageLabels,
    val fontFamily: FontFamily) : @Composable (Modifier) -> Unit {
    /**
     * Arguments must stay in GarageSoundActions' parameter order, with the supplied modifier
     * passed last.
     */
    @Composable
    override fun invoke(actionsModifier: Modifier) = GarageSoundActions(vehicle, active, activeVehicleId, activatingVehicleId, activationError, downloadingVehicleId, downloadActionLabel, downloadCanBeCanceled, onCancelDownload, onActivateSound, onPurchaseSound, onDownloadSound, onDeactivateSound, labels, fontFamily, actionsModifier)
}
