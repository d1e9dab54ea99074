/*
 * Draws a dashboard of four round dials (RPM, power, speed and load) plus a drive-mode caption,
 * all on one Compose Canvas. VehicleInstruments animates each telemetry reading, splits the width
 * into four equal columns, and passes each animated value with its range, colour and text to
 * drawGauge. drawGauge turns the value into a 0–1 fraction of a 270° sweep and paints the face,
 * progress arc, ticks, needle and centre text. Text is drawn through android.graphics.Paint on the
 * native canvas, so every frame builds fresh Paint objects and redraws everything.
 */
package app.branorel.central

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

@Composable
fun VehicleInstruments(
    telemetry: Telemetry,
    maxRpm: Float,
    maxSpeedKmh: Float,
    maxPowerKw: Float,
    sportMode: Boolean,
    modifier: Modifier = Modifier,
) {
    // Each reading eases over about 110 ms, so needles glide between telemetry updates instead of
    // jumping; load uses 120 ms.
    val rpm by animateFloatAsState(telemetry.rpm, tween(110), label = "rpm_needle")
    val speed by animateFloatAsState(telemetry.speedKmh, tween(110), label = "speed_needle")
    val power by animateFloatAsState(telemetry.powerKw, tween(110), label = "power_needle")
    val load by animateFloatAsState(telemetry.signedLoad, tween(120), label = "load_needle")

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(300.dp)
            .background(Color(0xFF070A0F), RoundedCornerShape(20.dp))
    ) {
        Canvas(Modifier.matchParentSize()) {
            // The radius is the smaller of 38% of height and 11% of width, so a dial's diameter
            // (at most 22% of width) fits inside its 25% column. For example, 1000×300 px gives
            // min(114, 110) = 110.
            val radius = (size.height * 0.38f).coerceAtMost(size.width * 0.11f)
            val y = size.height * 0.52f
            // These are the centres of four equal quarters of the width.
            val xs = listOf(0.125f, 0.375f, 0.625f, 0.875f).map { size.width * it }
            // The max is floored at 1000, so this dial always meets drawGauge's thousands rule.
            // For example, maxRpm 8000 with 8 steps labels the ticks 0 to 8.
            drawGauge(
                center = xs[0].offset(y),
                radius = radius,
                value = rpm,
                min = 0f,
                max = maxRpm.coerceAtLeast(1000f),
                majorSteps = 8,
                accent = Color(0xFFFFA726),
                label = "RPM",
                valueText = rpm.roundToInt().toString(),
            )
            // Power dial also covers regeneration: a quarter of the range below zero.
            drawGauge(
                center = xs[1].offset(y),
                radius = radius * 0.92f,
                value = power,
                min = -maxPowerKw.coerceAtLeast(40f) * 0.25f,
                max = maxPowerKw.coerceAtLeast(40f),
                majorSteps = 5,
                accent = Color(if (power < 0f) 0xFF66BB6A else 0xFFAB47BC),
                label = "kW",
                valueText = String.format("%+.0f", power),
                centerValue = "M${telemetry.gearVirtual}",
            )
            // The max is floored at 30 km/h. With a max of 180 and 6 steps, the labels fall every
            // 30 km/h.
            drawGauge(
                center = xs[2].offset(y),
                radius = radius,
                value = speed,
                min = 0f,
                max = maxSpeedKmh.coerceAtLeast(30f),
                majorSteps = 6,
                accent = Color(0xFF29B6F6),
                label = "km/h",
                valueText = speed.roundToInt().toString(),
            )
            // Load runs from −1 to 1, so zero load gives fraction 0.5 and the needle points
            // straight up. The accent is blue for negative load and red otherwise.
            drawGauge(
                center = xs[3].offset(y),
                radius = radius,
                value = load,
                min = -1f,
                max = 1f,
                majorSteps = 4,
                accent = if (load < 0f) Color(0xFF29B6F6) else Color(0xFFFF5252),
                label = "LOAD",
                valueText = String.format("%+.2f", load),
            )

            // The caption colour follows sportMode; the size comes from dp, so the caption does
            // not scale with the dials.
            val modePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color(if (sportMode) 0xFFFF7043 else 0xFF80CBC4).toArgb()
                textAlign = Paint.Align.CENTER
                textSize = 12.dp.toPx()
                typeface = Typeface.DEFAULT_BOLD
                letterSpacing = 0.16f
            }
            // y is the text baseline. Because radius ≤ 0.38 × height, the top of a dial sits at
            // 14% of height or lower, which keeps the caption at 12% above the dials.
            drawContext.canvas.nativeCanvas.drawText(
                if (sportMode) "SPORT" else "NORMAL / ECO",
                size.width / 2f,
                size.height * 0.12f,
                modePaint,
            )
        }
    }
}

/**
 * Pairs an x coordinate with the shared row y.
 */
private fun Float.offset(y: Float): Offset = Offset(this, y)

/**
 * Formats a tick value as a whole number when it is one, otherwise with up to two decimals.
 */
private fun tickLabel(v: Float): String {
    val r = v.roundToInt()
    return if (abs(v - r) < 0.001f) r.toString() else String.format("%.2f", v).trimEnd('0')
}

/**
 * Draws a 270° dial starting at 135°. Tick labels are shown in thousands when [max] is at least 1000.
 */
private fun DrawScope.drawGauge(
    center: Offset,
    radius: Float,
    value: Float,
    min: Float,
    max: Float,
    majorSteps: Int,
    accent: Color,
    label: String,
    valueText: String,
    centerValue: String? = null,
) {
    // The divisor is floored at 0.001, so a zero or inverted range cannot divide by zero, and
    // clamping pins out-of-range values at the arc ends. For example, a power range of −25..100
    // with value 0 gives 25/125 = 0.2.
    val fraction = ((value - min) / (max - min).coerceAtLeast(0.001f)).coerceIn(0f, 1f)
    // This is the bounding square the arcs are inscribed in.
    val rect = Rect(center - Offset(radius, radius), center + Offset(radius, radius))

    drawCircle(Color(0xFF111823), radius, center)
    drawCircle(Color(0xFF263241), radius, center, style = Stroke(radius * 0.018f))
    // Compose angles run clockwise from three o'clock, so 135° is lower-left and the 270° sweep
    // ends at lower-right.
    drawArc(
        color = Color(0xFF263241),
        startAngle = 135f,
        sweepAngle = 270f,
        useCenter = false,
        topLeft = rect.topLeft,
        size = rect.size,
        style = Stroke(radius * 0.055f, cap = StrokeCap.Round),
    )
    // The accent arc covers only the filled part of the grey track drawn just before it.
    drawArc(
        color = accent.copy(alpha = 0.75f),
        startAngle = 135f,
        sweepAngle = 270f * fraction,
        useCenter = false,
        topLeft = rect.topLeft,
        size = rect.size,
        style = Stroke(radius * 0.055f, cap = StrokeCap.Round),
    )

    val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color(0xFFB8C2CF).toArgb()
        textAlign = Paint.Align.CENTER
        textSize = radius * 0.105f
    }
    // Five minor ticks per major step; every fifth tick is major and labelled.
    for (i in 0..(majorSteps * 5)) {
        // Both ends are included: 8 major steps give 41 ticks, with f running from 0 to 1 in steps
        // of 1/40.
        val f = i / (majorSteps * 5f)
        val angle = Math.toRadians((135f + 270f * f).toDouble())
        val major = i % 5 == 0
        // Major ticks start further in, at 0.76 r instead of 0.82 r, so they come out longer.
        val inner = radius * if (major) 0.76f else 0.82f
        val outer = radius * 0.89f
        val dir = Offset(cos(angle).toFloat(), sin(angle).toFloat())
        drawLine(
            color = if (major) Color(0xFFE5EAF0) else Color(0xFF657080),
            start = center + dir * inner,
            end = center + dir * outer,
            strokeWidth = if (major) radius * 0.018f else radius * 0.009f,
            cap = StrokeCap.Round,
        )
        if (major) {
            // The tick's value is interpolated linearly across the range, and its label sits at
            // 66% of the radius.
            val number = min + (max - min) * f
            val p = center + dir * radius * 0.66f
            // From a max of 1000 upward, labels show thousands, so 3000 is labelled "3" and 3500 "3.5".
            val text = tickLabel(if (max >= 1000f) number / 1000f else number)
            // Moving the baseline down by 0.35 of the text size roughly centres the digits on p
            // vertically.
            drawContext.canvas.nativeCanvas.drawText(text, p.x, p.y + tickPaint.textSize * 0.35f, tickPaint)
        }
    }

    // The needle uses the same angle mapping as the ticks, so it lines up with them. It starts 0.1
    // r behind the centre and reaches 0.68 r.
    val needleAngle = Math.toRadians((135f + 270f * fraction).toDouble())
    val dir = Offset(cos(needleAngle).toFloat(), sin(needleAngle).toFloat())
    drawLine(
        color = accent,
        start = center - dir * radius * 0.1f,
        end = center + dir * radius * 0.68f,
        strokeWidth = radius * 0.035f,
        cap = StrokeCap.Round,
    )
    // The hub cap and its accent dot cover the needle's base.
    drawCircle(Color(0xFFECEFF1), radius * 0.065f, center)
    drawCircle(accent, radius * 0.035f, center)

    val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.White.toArgb()
        textAlign = Paint.Align.CENTER
        // When a centre value is present, the reading shrinks to make room for three stacked
        // lines.
        textSize = radius * if (centerValue == null) 0.19f else 0.14f
        typeface = Typeface.DEFAULT_BOLD
    }
    val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color(0xFF8C98A8).toArgb()
        textAlign = Paint.Align.CENTER
        textSize = radius * 0.105f
        typeface = Typeface.DEFAULT_BOLD
    }
    if (centerValue != null) {
        // Paint(valuePaint) starts from valuePaint's settings; only the size and colour are
        // overridden.
        val centerPaint = Paint(valuePaint).apply {
            textSize = radius * 0.4f
            color = accent.toArgb()
        }
        drawContext.canvas.nativeCanvas.drawText(centerValue, center.x, center.y + radius * 0.16f, centerPaint)
        drawContext.canvas.nativeCanvas.drawText(valueText, center.x, center.y + radius * 0.5f, valuePaint)
        drawContext.canvas.nativeCanvas.drawText(label, center.x, center.y + radius * 0.69f, labelPaint)
    } else {
        drawContext.canvas.nativeCanvas.drawText(valueText, center.x, center.y + radius * 0.24f, valuePaint)
        drawContext.canvas.nativeCanvas.drawText(label, center.x, center.y + radius * 0.48f, labelPaint)
    }
}
