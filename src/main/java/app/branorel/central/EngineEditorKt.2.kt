/*
 * Small Compose building blocks for an engine parameter editor. LiveMarker overlays a box,
 * typically a slider track, with a line at the current live value, and LiveReadout prints that
 * value as text; both share LiveColor so the two read as one indicator. ParamSwitch is a labelled
 * on/off row with help text that passes its label and help through localizedEngineText.
 */
@file:JvmName("EngineEditorKt")

package app.branorel.central

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared by the marker and the readout so both show the live value in the same colour.
 */
private val LiveColor = Color(0xFF80DEEA)

// Thin vertical line showing where the live value sits between min and max.
@Composable
private fun BoxScope.LiveMarker(
    value: () -> Float,
    min: Float,
    max: Float
) {
    // Maps the value to a 0..1 share of the range, for example 30 in 0..120 gives 0.25; values
    // outside the range are clamped so the line stays in the box.
    val frac = ((value() - min) / (max - min)).coerceIn(0f, 1f)
    // maxWidth is measured inside the 10 dp side padding, so the offset starts at the padded left
    // edge.
    BoxWithConstraints(Modifier.matchParentSize().padding(horizontal = 10.dp)) {
        Box(
            Modifier
                .offset(x = maxWidth * frac)
                .width(2.dp)
                .fillMaxHeight()
                .padding(vertical = 10.dp)
                .background(LiveColor)
        )
    }
}

@Composable
private fun LiveReadout(
    value: () -> Float,
    label: String,
    suffix: String,
    digits: Int
) {
    val line = value()
    // digits of zero or less prints a whole number; digits 1 turns 12.34 into "12.3", using the
    // default locale's decimal separator.
    val printfNumber = if (digits <= 0) "%.0f".format(line) else "%.${digits}f".format(line)
    // An empty suffix adds no trailing space.
    Text(
        label + ": " + if (suffix.length != 0) printfNumber + " " + suffix else printfNumber,
        color = LiveColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium
    )
}

@Composable
private fun ParamSwitch(
    label: String,
    value: Boolean,
    help: String,
    onChange: (Boolean) -> Unit
) {
    // The outer padding spaces rows apart before the clip and background; the inner padding insets
    // the content.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF141922))
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                localizedEngineText(label),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            // The switch only shows value, so the caller must update it from onChange or the
            // toggle will not stay changed.
            Switch(checked = value, onCheckedChange = onChange)
        }
        Text(localizedEngineText(help), color = Color(0xFF9AA4B2), fontSize = 12.sp)
    }
}
