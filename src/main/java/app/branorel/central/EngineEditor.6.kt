/*
 * Renders the rows of an engine-sound parameter editor in Compose: a section heading, and a slider
 * card that shows the current value with its unit, a help line, and an optional live marker and
 * readout. Titles, help text and live labels all pass through localizedEngineText before display.
 * The slider snaps each drag to the step grid and reports only snapped, in-range values through
 * onChange, so the caller holds the value and must pass it back for the slider to move.
 */
package app.branorel.central

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
private fun SectionTitle(title: String) {
    Spacer(Modifier.height(10.dp))
    Text(
        text = localizedEngineText(title),
        color = Color(0xFF4FC3F7),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun ParamSlider(
    title: String,
    value: Float,
    min: Float,
    max: Float,
    step: Float,
    unit: String,
    decimals: Int,
    help: String,
    getLive: (() -> Float)? = null,
    liveLabel: String? = null,
    onChange: (Float) -> Unit
) {
    // Slider counts only interior stops, so one is subtracted from the interval count; for example
    // min 0, max 1, step 0.1 gives 10 intervals and 9 steps, and the floor of 0 covers a step
    // wider than the range.
    val steps = (((max - min) / step).roundToInt() - 1).coerceAtLeast(0)
    // Clamping keeps an out-of-range stored value inside valueRange for both the slider and the
    // number text.
    val clamped = value.coerceIn(min, max)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF141922))
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = localizedEngineText(title),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            val num = if (decimals <= 0) "%.0f".format(clamped) else "%.${decimals}f".format(clamped)
            Text(
                text = if (unit.isEmpty()) num else "$num $unit",
                color = Color(0xFFFFB74D),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Box(Modifier.fillMaxWidth()) {
            // Snap example: min 0, step 0.1, raw 0.34 gives 3.4, which rounds to 3, so onChange
            // receives 0.3.
            Slider(
                value = clamped,
                onValueChange = { raw ->
                    // Snap the raw slider position to the nearest step within the range
                    val snapped = (min + ((raw - min) / step).roundToInt() * step).coerceIn(min, max)
                    onChange(snapped)
                },
                valueRange = min..max,
                steps = steps
            )
            // The marker gets the Box scope so it overlays the slider track.
            if (getLive != null) LiveMarker(this@Box, getLive, min, max)
        }
        Text(
            text = localizedEngineText(help),
            color = Color(0xFF9AA4B2),
            fontSize = 12.sp
        )
        // The readout needs both getLive and liveLabel, while the marker above needs only getLive.
        if (getLive != null && liveLabel != null) {
            LiveReadout(getLive, localizedEngineText(liveLabel), unit, decimals)
        }
    }
}
