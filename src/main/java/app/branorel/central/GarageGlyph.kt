/*
 * Draws a GarageGlyphType as a line icon in one tint. Each glyph is a few strokes laid out on a
 * unit square that is scaled to the smaller side of the modifier's size.
 */
package app.branorel.central

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.sin

@Composable
internal fun GarageGlyph(type: GarageGlyphType, tint: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val side = size.minDimension
        val origin = Offset((size.width - side) / 2f, (size.height - side) / 2f)
        val stroke = Stroke(width = side * 0.08f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        fun at(x: Float, y: Float) = Offset(origin.x + x * side, origin.y + y * side)
        // A polyline through x,y pairs of the unit square, closed when asked.
        fun lines(vararg xy: Float, closed: Boolean = false) {
            val path = Path()
            for (i in xy.indices step 2) {
                val point = at(xy[i], xy[i + 1])
                if (i == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
            }
            if (closed) path.close()
            drawPath(path, tint, style = stroke)
        }
        fun circle(x: Float, y: Float, r: Float, filled: Boolean = false) =
            drawCircle(tint, r * side, at(x, y), style = if (filled) Fill else stroke)
        fun arc(x: Float, y: Float, r: Float, start: Float, sweep: Float) = drawArc(
            tint, start, sweep, false, at(x - r, y - r), Size(2 * r * side, 2 * r * side), style = stroke,
        )
        when (type) {
            GarageGlyphType.Home -> {
                lines(0.12f, 0.5f, 0.5f, 0.16f, 0.88f, 0.5f)
                lines(0.24f, 0.42f, 0.24f, 0.86f, 0.76f, 0.86f, 0.76f, 0.42f)
            }
            GarageGlyphType.Car -> {
                lines(0.08f, 0.72f, 0.08f, 0.52f, 0.24f, 0.46f, 0.34f, 0.28f, 0.66f, 0.28f, 0.76f, 0.46f, 0.92f, 0.52f, 0.92f, 0.72f, closed = true)
                circle(0.28f, 0.74f, 0.08f)
                circle(0.72f, 0.74f, 0.08f)
            }
            GarageGlyphType.Cluster -> {
                lines(0.08f, 0.24f, 0.92f, 0.24f, 0.92f, 0.78f, 0.08f, 0.78f, closed = true)
                arc(0.5f, 0.62f, 0.24f, 180f, 180f)
                lines(0.5f, 0.62f, 0.64f, 0.46f)
            }
            GarageGlyphType.Sliders -> for ((y, knob) in listOf(0.22f to 0.3f, 0.5f to 0.68f, 0.78f to 0.44f)) {
                lines(0.1f, y, 0.9f, y)
                circle(knob, y, 0.07f, filled = true)
            }
            GarageGlyphType.Info -> {
                circle(0.5f, 0.5f, 0.4f)
                lines(0.5f, 0.46f, 0.5f, 0.72f)
                circle(0.5f, 0.3f, 0.04f, filled = true)
            }
            GarageGlyphType.Bluetooth -> lines(0.28f, 0.3f, 0.72f, 0.66f, 0.5f, 0.86f, 0.5f, 0.14f, 0.72f, 0.34f, 0.28f, 0.7f)
            GarageGlyphType.Wifi -> {
                arc(0.5f, 0.8f, 0.62f, 225f, 90f)
                arc(0.5f, 0.8f, 0.42f, 225f, 90f)
                arc(0.5f, 0.8f, 0.22f, 225f, 90f)
                circle(0.5f, 0.8f, 0.05f, filled = true)
            }
            GarageGlyphType.Signal -> for (bar in 0..3) {
                val x = 0.2f + bar * 0.2f
                lines(x, 0.86f, x, 0.7f - bar * 0.17f)
            }
            GarageGlyphType.Wave -> lines(0.06f, 0.5f, 0.2f, 0.5f, 0.32f, 0.2f, 0.46f, 0.8f, 0.6f, 0.3f, 0.72f, 0.62f, 0.8f, 0.5f, 0.94f, 0.5f)
            GarageGlyphType.Previous -> lines(0.64f, 0.18f, 0.34f, 0.5f, 0.64f, 0.82f)
            GarageGlyphType.Next -> lines(0.36f, 0.18f, 0.66f, 0.5f, 0.36f, 0.82f)
            GarageGlyphType.Engine -> {
                lines(0.2f, 0.34f, 0.72f, 0.34f, 0.72f, 0.44f, 0.86f, 0.44f, 0.86f, 0.7f, 0.72f, 0.7f, 0.72f, 0.8f, 0.2f, 0.8f, closed = true)
                lines(0.1f, 0.48f, 0.1f, 0.68f)
                lines(0.36f, 0.2f, 0.56f, 0.2f)
                lines(0.46f, 0.2f, 0.46f, 0.34f)
            }
            GarageGlyphType.Piston -> {
                lines(0.26f, 0.14f, 0.74f, 0.14f, 0.74f, 0.46f, 0.26f, 0.46f, closed = true)
                lines(0.5f, 0.46f, 0.4f, 0.8f)
                circle(0.4f, 0.82f, 0.06f)
            }
            GarageGlyphType.Turbo -> {
                circle(0.5f, 0.5f, 0.38f)
                for (blade in 0 until 6) {
                    val angle = Math.toRadians(blade * 60.0)
                    lines(0.5f, 0.5f, 0.5f + 0.3f * cos(angle).toFloat(), 0.5f + 0.3f * sin(angle).toFloat())
                }
            }
            GarageGlyphType.Power -> lines(0.58f, 0.1f, 0.26f, 0.56f, 0.5f, 0.56f, 0.42f, 0.9f, 0.74f, 0.44f, 0.5f, 0.44f, closed = true)
            GarageGlyphType.Gauge -> {
                arc(0.5f, 0.6f, 0.4f, 150f, 240f)
                lines(0.5f, 0.6f, 0.7f, 0.38f)
            }
            GarageGlyphType.Gear -> {
                circle(0.5f, 0.5f, 0.26f)
                circle(0.5f, 0.5f, 0.08f)
                for (tooth in 0 until 8) {
                    val angle = Math.toRadians(tooth * 45.0)
                    val c = cos(angle).toFloat()
                    val s = sin(angle).toFloat()
                    lines(0.5f + 0.28f * c, 0.5f + 0.28f * s, 0.5f + 0.42f * c, 0.5f + 0.42f * s)
                }
            }
            GarageGlyphType.Drivetrain -> {
                lines(0.5f, 0.2f, 0.5f, 0.8f)
                lines(0.22f, 0.2f, 0.78f, 0.2f)
                lines(0.22f, 0.8f, 0.78f, 0.8f)
                for (x in listOf(0.14f, 0.86f)) {
                    lines(x, 0.1f, x, 0.3f)
                    lines(x, 0.7f, x, 0.9f)
                }
            }
        }
    }
}

