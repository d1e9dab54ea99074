/*
 * Describes a dashboard skin by id and label plus a composable that draws it from telemetry, dial
 * config, background modifier, drive mode and audio frame, calling onDialPicker to open dial
 * selection. BuiltInDashboards are the app's own Compose dashboards (com.branorel.ui), offered on
 * the cluster beside the web skins; each one's button opens the dial picker.
 */
package app.branorel.central

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.branorel.ui.BranoRelAudioFrame
import com.branorel.ui.BranoRelSportDashboard
import com.branorel.ui.BranoRelDialConfig
import com.branorel.ui.BranoRelDriveMode
import com.branorel.ui.BranoRelTelemetry
import com.branorel.ui.SimpleDashboard2
import com.branorel.ui.SimpleDashboard3
import com.branorel.ui.SimpleDashboard4
import com.branorel.ui.SimpleDashboard5
import com.branorel.ui.SimpleDashboard6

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

/** Ids have the form "dial-…", which the cluster keeps apart from the web skins' "web-…". */
val BuiltInDashboards: List<DashboardSkinSpec> = listOf(
    DashboardSkinSpec("dial-sport", "BranoRel Sport") { telemetry, dial, background, _, _, onDialPicker ->
        BranoRelSportDashboard(telemetry, background, dial, onDialPicker)
    },
    DashboardSkinSpec("dial-2", "Sport 2") { telemetry, dial, background, _, _, onDialPicker ->
        SimpleDashboard2(telemetry, background, dial, onDialPicker)
    },
    DashboardSkinSpec("dial-3", "Sport 3") { telemetry, dial, background, _, _, onDialPicker ->
        SimpleDashboard3(telemetry, background, dial, onDialPicker)
    },
    DashboardSkinSpec("dial-4", "Sport 4") { telemetry, dial, background, mode, audio, onDialPicker ->
        SimpleDashboard4(telemetry, background, dial, mode, audio, onOpenLegacy = onDialPicker)
    },
    DashboardSkinSpec("dial-5", "Sport 5") { telemetry, dial, background, mode, audio, onDialPicker ->
        SimpleDashboard5(telemetry, background, dial, mode, audio, onOpenLegacy = onDialPicker)
    },
    DashboardSkinSpec("dial-6", "Sport 6") { telemetry, dial, background, mode, audio, onDialPicker ->
        SimpleDashboard6(telemetry, background, dial, mode, audio, onOpenLegacy = onDialPicker)
    },
)
