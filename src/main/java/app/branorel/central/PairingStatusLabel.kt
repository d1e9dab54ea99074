/*
 * Shows a pairing status label in a row, driven by shared platform UI state.
 */
package app.branorel.central

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import app.branorel.central.platform.PlatformUiState
import app.branorel.central.platform.pairing.PairingStatusCode

@Composable
internal fun RowScope.PairingStatusLabel(
    state: State<PlatformUiState>,
) {
    // Reading state.value here recomposes the label when status changes; only COMPLETED shows the
    // done text, any other status shows close.
    Text(
        stringResource(if (state.value.pairingStatus == PairingStatusCode.COMPLETED) R.string.pairing_done else R.string.pairing_close),
    )
}
