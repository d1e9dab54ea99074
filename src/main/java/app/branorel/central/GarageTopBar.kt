/*
 * The garage's top bar: the home button, the app logo (whose repeated taps open the hidden tools
 * through LogoTapAction), and on the right the head unit's status: time, outside temperature and
 * the Bluetooth, Wi-Fi and mobile links. A status value that is null is unknown and not shown.
 */
package app.branorel.central

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun GarageTopBar(
    status: BranoRelGarageStatus,
    labels: BranoRelGarageLabels,
    fontFamily: FontFamily,
    appLogo: @Composable (Modifier) -> Unit,
    onOpenHome: () -> Unit,
    onLogoActivated: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val lastLogoTapMillis = remember { mutableLongStateOf(0L) }
    val logoTaps = remember { mutableIntStateOf(0) }
    val onLogoTap = remember(onLogoActivated) { LogoTapAction(onLogoActivated, lastLogoTapMillis, logoTaps) }
    Row(
        modifier = modifier
            .background(GarageColors.PanelDeep)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(GarageColors.Panel)
                .clickable(role = Role.Button, onClick = onOpenHome)
                .semantics { contentDescription = labels.home },
            contentAlignment = Alignment.Center,
        ) {
            GarageGlyph(GarageGlyphType.Home, GarageColors.Text, Modifier.size(24.dp))
        }
        appLogo(
            Modifier
                .fillMaxHeight()
                .padding(vertical = 10.dp)
                .width(180.dp)
                .clickable(onClick = onLogoTap),
        )
        Spacer(Modifier.weight(1f))
        status.temperature?.let { GarageText(it, fontFamily, 18.sp, color = GarageColors.Muted) }
        StatusGlyph(GarageGlyphType.Bluetooth, "Bluetooth", status.bluetoothConnected, labels)
        StatusGlyph(GarageGlyphType.Wifi, "Wi-Fi", status.wifiConnected, labels)
        StatusGlyph(GarageGlyphType.Signal, "4G", status.mobileConnected, labels)
        status.time?.let { GarageText(it, fontFamily, 22.sp, fontWeight = FontWeight.SemiBold) }
    }
}

/** Lime when the link is up, muted when it is down, absent when it is unknown. */
@Composable
private fun StatusGlyph(type: GarageGlyphType, name: String, connected: Boolean?, labels: BranoRelGarageLabels) {
    if (connected == null) return
    val state = if (connected) labels.connected else labels.disconnected
    GarageGlyph(
        type = type,
        tint = if (connected) GarageColors.Lime else GarageColors.Muted,
        modifier = Modifier
            .size(22.dp)
            .semantics { contentDescription = "$name: $state" },
    )
}
