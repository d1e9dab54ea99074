/*
 * The selected vehicle's technical specs: each spec's glyph beside its label over its value.
 * The specs are spread over [columns] lines (one line holds them all when columns is 1).
 */
package app.branorel.central

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun GarageSpecsStrip(
    vehicle: BranoRelVehicleUi,
    labels: BranoRelGarageLabels,
    fontFamily: FontFamily,
    modifier: Modifier = Modifier,
    columns: Int,
) {
    if (vehicle.specs.isEmpty()) return
    val lines = columns.coerceAtLeast(1)
    val perLine = (vehicle.specs.size + lines - 1) / lines
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        GarageText(
            labels.technicalSpecs.uppercase(),
            fontFamily,
            11.sp,
            modifier = Modifier.semantics { heading() },
            color = GarageColors.Muted,
            fontWeight = FontWeight.SemiBold,
        )
        vehicle.specs.chunked(perLine).forEach { line ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                line.forEach { spec ->
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        GarageGlyph(spec.icon.glyph(), GarageColors.Lime, Modifier.size(20.dp))
                        Spacer(Modifier.size(6.dp))
                        Column {
                            GarageText(spec.label, fontFamily, 10.sp, color = GarageColors.Muted, maxLines = 1)
                            GarageText(spec.value, fontFamily, 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        }
                    }
                }
                // Keeps a short last line's items as wide as those above it.
                repeat(perLine - line.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

private fun BranoRelVehicleSpecIcon.glyph(): GarageGlyphType = when (this) {
    BranoRelVehicleSpecIcon.Engine -> GarageGlyphType.Engine
    BranoRelVehicleSpecIcon.Displacement -> GarageGlyphType.Piston
    BranoRelVehicleSpecIcon.Aspiration -> GarageGlyphType.Turbo
    BranoRelVehicleSpecIcon.Power -> GarageGlyphType.Power
    BranoRelVehicleSpecIcon.TopSpeed -> GarageGlyphType.Gauge
    BranoRelVehicleSpecIcon.Gears -> GarageGlyphType.Gear
    BranoRelVehicleSpecIcon.Drivetrain -> GarageGlyphType.Drivetrain
    BranoRelVehicleSpecIcon.Other -> GarageGlyphType.Info
}
