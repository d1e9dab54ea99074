/*
 * Describes a dashboard skin by id and label plus a composable that draws it from telemetry, dial
 * config, background modifier, drive mode and audio frame, calling onDialPicker to open dial
 * selection.
 */
package app.branorel.central

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.branorel.ui.BranoRelAudioFrame
import com.branorel.ui.BranoRelDialConfig
import com.branorel.ui.BranoRelDriveMode
import com.branorel.ui.BranoRelTelemetry

data class DashboardSkinSpec(
    val id: String,
    val label: String,
    val content: @Composable (
        telemetry: BranoRelTelemetry,
        dial: BranoRelDialConfig,
        skinBackground: Modifier,
        driveMode: BranoRelDriveMode,
        audioFrame: BranoRelAudioFrame,
        onDialPicker: () -> Unit,
    ) -> Unit,
)
