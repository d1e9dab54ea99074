/*
 * The active vehicle's model presets as chips after a "mode" label; the selected one is lit and a
 * tap on another selects it.
 */
package app.branorel.central

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun GarageModeChips(
    presets: List<String>,
    selected: String?,
    onSelect: (String) -> Unit,
    label: String,
    family: FontFamily,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(50)
    Row(
        modifier = modifier
            .clip(shape)
            .background(Color.Black.copy(alpha = 0.62f))
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        GarageText(label.uppercase(), family, 10.sp, color = GarageColors.Muted, fontWeight = FontWeight.SemiBold)
        presets.forEach { preset ->
            val isSelected = preset == selected
            GarageText(
                preset,
                family,
                11.sp,
                modifier = Modifier
                    .clip(shape)
                    .background(if (isSelected) GarageColors.Lime else Color.Transparent)
                    .border(1.dp, GarageColors.Lime.copy(alpha = 0.6f), shape)
                    .clickable(enabled = !isSelected, role = Role.RadioButton) { onSelect(preset) }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = if (isSelected) Color.Black else GarageColors.Text,
                maxLines = 1,
            )
        }
    }
}
