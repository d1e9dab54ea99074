/*
 * Draws a round sport-style tachometer dial from a telemetry snapshot, with the dial centred on
 * the screen and a bottom button that calls onOpenLegacy. BranoRelSportDial first cleans the raw
 * telemetry: non-finite or out-of-range values are dropped or clamped. It then derives the shift
 * advice and display strings, and animates rpm, load and both shift thresholds. Everything is
 * painted inside a 600x600 virtual square that is scaled to the canvas. The private helpers map
 * rpm to an angle between 140° and 400°, turn angles into points around the virtual centre, and
 * draw arcs, triangles and text. All text goes through one remembered Paint whose colour, typeface
 * and size every label overwrites.
 */
package com.branorel.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import java.util.Locale
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

@Composable
fun BranoRelSportDashboard(
    telemetry: BranoRelTelemetry,
    modifier: Modifier = Modifier,
    config: BranoRelDialConfig = BranoRelDialConfig(),
    onOpenLegacy: () -> Unit = {},
) {
    BoxWithConstraints(
        modifier = modifier.fillMaxSize().background(SportColors.background),
    ) {
        // Throws IllegalArgumentException when either dimension is unbounded, because the dial
        // size below is derived from maxWidth and maxHeight.
        require(constraints.hasBoundedWidth && constraints.hasBoundedHeight) {
            "BranoRelSportDashboard requer largura e altura limitadas."
        }
        // The dial gets at most half the width and at most the full height: 1000x400 dp gives 400
        // dp, while 600x800 dp gives 300 dp.
        val dialSize = minOf(maxWidth * 0.5f, maxHeight)
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            BranoRelSportDial(telemetry, Modifier.size(dialSize), config)
        }
        Button(
            onClick = onOpenLegacy,
            modifier = Modifier.align(Alignment.BottomCenter),
        ) {
            Text("Painel avançado")
        }
    }
}

@Composable
fun BranoRelSportDial(
    telemetry: BranoRelTelemetry,
    modifier: Modifier = Modifier,
    config: BranoRelDialConfig = BranoRelDialConfig(),
) {
    val rawRpm = telemetry.rpm
    // Only finite, non-negative rpm counts as valid. An invalid value draws as 0, hides the needle
    // and its progress arc, and forces "GEAR" advice.
    val validRpm = !rawRpm.isInfinite() && !rawRpm.isNaN() && rawRpm >= 0
    val rpm = if (validRpm) rawRpm.coerceIn(0f, config.maxRpm) else 0f
    val rawLoad = telemetry.engineLoad
    val validLoad = !rawLoad.isInfinite() && !rawLoad.isNaN()
    // Negative load is still valid and clamps to 0, so it shows "0%". Only NaN or infinity shows a
    // dash and leaves the bars empty.
    val engineLoad = if (validLoad) rawLoad.coerceIn(0f, 1f) else 0f
    val upshift = telemetry.shiftUpRpm.validThreshold(config)
    val downshift = telemetry.shiftDownRpm.validThreshold(config)
    // Thresholds are inconsistent only when both exist and downshift is not below upshift. In that
    // case the advice stays "GEAR", and the shift lights and markers are not drawn.
    val thresholdsAreConsistent = upshift == null || downshift == null || downshift < upshift
    // Advice compares the unclamped rawRpm. With upshift 6000 and downshift 2500, 6100 gives
    // "SHIFT ↑", 2400 gives "SHIFT ↓" and 4000 gives "GEAR".
    val shiftAdvice = when {
        !validRpm || !config.showShiftAdvice || !thresholdsAreConsistent -> "GEAR"
        upshift != null && rawRpm >= upshift -> "SHIFT ↑"
        downshift != null && rawRpm <= downshift -> "SHIFT ↓"
        else -> "GEAR"
    }

    // A missing threshold animates toward 0 and its marker is hidden. When it later appears, the
    // marker sweeps in from the 0 rpm position.
    val animatedRpm by animateFloatAsState(rpm, tween(config.animationMillis), label = "rpm")
    val animatedLoad by animateFloatAsState(engineLoad, tween(config.animationMillis), label = "load")
    val animatedUpshift by animateFloatAsState(upshift ?: 0f, tween(config.animationMillis), label = "shiftUp")
    val animatedDownshift by animateFloatAsState(downshift ?: 0f, tween(config.animationMillis), label = "shiftDown")
    // The Paint and typefaces survive recomposition. drawLabel mutates this single Paint for every
    // label, so the labels must be drawn one after another.
    val textPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER } }
    val bodyTypeface = remember { Typeface.create("sans-serif-condensed", Typeface.NORMAL) }
    val heavyTypeface = remember { Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC) }
    // A non-finite speed shows "—", and a negative speed shows "0". Positive power gets a "+"
    // prefix, negative power keeps its minus sign, and zero prints "0".
    val speed = telemetry.speedKmh.takeUnless { it.isInfinite() || it.isNaN() }
        ?.coerceAtLeast(0f)?.roundToInt()?.toString() ?: "—"
    val power = telemetry.powerKw.takeUnless { it.isInfinite() || it.isNaN() }
        ?.roundToInt()?.let { value -> if (value > 0) "+$value" else "$value" } ?: "—"
    val load = if (validLoad) "${(engineLoad * 100).roundToInt()}%" else "—"
    // Locale.US groups thousands with a comma whatever the device locale, so 6543.4 becomes "6,543
    // rpm".
    val rpmText = if (validRpm) String.format(Locale.US, "%,d rpm", rawRpm.roundToInt()) else "— rpm"
    // The gear string is cut to its first three characters, and a blank result shows "—".
    val gear = telemetry.gear.take(3).ifBlank { "—" }
    // The accessibility text interpolates thresholds as raw floats, so 6000 reads "6000.0".
    val description = "Velocidade $speed km/h; $rpmText; marcha $gear; engine load $load; potência $power kW; " +
        "subir em ${upshift ?: "indisponível"}; reduzir em ${downshift ?: "indisponível"}; $shiftAdvice"

    Canvas(modifier.semantics { contentDescription = description }) {
        // Maps 600 virtual units onto the canvas's shorter side: a 900x900 px canvas gives a scale
        // of 1.5. A zero-sized canvas returns before drawing anything.
        val scale = minOf(size.width, size.height) / 600f
        if (scale <= 0f) return@Canvas
        // Compact mode starts below 290 dp on the shorter side. It drops every other rpm number,
        // shortens the "VIRTUAL" caption, moves some text, and replaces the load/power columns
        // with two text lines.
        val compact = minOf(size.width, size.height) / density < 290f
        // 11 sp in pixels is divided by scale so that after scaling the label renders at about 11
        // sp, with a floor of 14 virtual units. Density 2, fontScale 1 and scale 1 give 22.
        val labelSize = maxOf(14f, 11f * density * fontScale / scale)
        // Centres the square dial inside a non-square canvas by splitting the spare width or
        // height equally on both sides.
        val dialOffset = Offset(
            (size.width - minOf(size.width, size.height)) / 2f,
            (size.height - minOf(size.width, size.height)) / 2f,
        )

        translate(dialOffset.x, dialOffset.y) {
            // The dial is laid out on a 600x600 virtual square centred at (300, 300).
            scale(scale, scale, pivot = Offset.Zero) {
                val center = Offset(300f, 300f)
                drawCircle(
                    Brush.verticalGradient(
                        listOf(Color(0xFF646A73), Color(0xFF181B20), Color(0xFF40444B)),
                        endY = 600f,
                    ),
                    radius = 291f,
                    center = center,
                )
                drawCircle(
                    Brush.radialGradient(listOf(Color(0xFF21252C), Color(0xFF0A0B0D)), center, 286f),
                    radius = 286f,
                    center = center,
                )
                drawCircle(Color(0xFF33363D), radius = 277f, center = center, style = Stroke(1f))

                // The lights fill across a window that ends at upshift; the window is capped at
                // upshift so it never starts below 0 rpm. With upshift 6000 and a 1000 window,
                // 5500 rpm gives 0.5, which lights 6 of the 12 segments.
                val lightFraction = if (validRpm && upshift != null && thresholdsAreConsistent) {
                    val window = minOf(config.shiftLightWindowRpm, upshift)
                    ((animatedRpm - (upshift - window)) / window).coerceIn(0f, 1f)
                } else 0f
                // Each segment is a 3° arc placed every 4.5°, spanning 243°–297.5° at the top of
                // the dial (in Android's y-down coordinates, 270° points straight up).
                repeat(12) { segment ->
                    val active = lightFraction >= (segment + 1) / 12f
                    val color = when {
                        segment < 6 -> SportColors.green
                        segment < 9 -> SportColors.amber
                        else -> SportColors.red
                    }
                    ring(243f + segment * 4.5f, 3f, 269f, if (active) color else Color(0xFF292D33), 11f)
                }
                // The track runs from 140° through 260° to 400° (40°), leaving the gap at the
                // bottom. The redline arc fills from the redline angle to the end and disappears
                // when redline is at or beyond maxRpm.
                ring(140f, 260f, 242f, SportColors.track, 13f)
                ring(angleFor(config, config.redlineRpm), 400f - angleFor(config, config.redlineRpm), 242f, Color(0xFFA62524), 13f)
                if (validRpm) ring(140f, angleFor(config, animatedRpm) - 140f, 242f, Color(0xFFE6E9EF), 4f)

                // There are 81 ticks, 3.25° apart, covering the 260° sweep; step 80 equals maxRpm.
                // Every tenth tick is major, and ticks at or above the redline are red.
                repeat(81) { step ->
                    val rpmAtStep = config.maxRpm * step / 80f
                    val angle = 140f + 3.25f * step
                    val major = step % 10 == 0
                    drawLine(
                        color = if (rpmAtStep >= config.redlineRpm) SportColors.red else if (major) SportColors.text else Color(0xFF747B85),
                        start = polar(angle, 229f), end = polar(angle, if (major) 208f else 221f),
                        strokeWidth = if (major) 3f else 1f,
                    )
                    if (major && (!compact || step % 20 == 0)) {
                        // Labels are in thousands, with whole values printed without decimals.
                        // maxRpm 8000 gives "0" to "8", while maxRpm 9000 gives 1125 at step 10,
                        // printed as "1.1".
                        val label = (rpmAtStep / 1_000f).let { if (it % 1f == 0f) it.roundToInt().toString() else String.format(Locale.US, "%.1f", it) }
                        textPaint.drawLabel(this, bodyTypeface, heavyTypeface, label, polar(angle, 188f).x, polar(angle, 188f).y + 9f, maxOf(26f, labelSize), bold = true)
                    }
                }

                // The downshift marker is drawn before the upshift marker, so the upshift marker
                // lies on top where they overlap.
                if (thresholdsAreConsistent) {
                    downshift?.let { textPaint.marker(this, labelSize, config, bodyTypeface, heavyTypeface, animatedDownshift, SportColors.cyan, "↓") }
                    upshift?.let { textPaint.marker(this, labelSize, config, bodyTypeface, heavyTypeface, animatedUpshift, SportColors.amber, "↑") }
                }
                // The needle is a thin triangle whose base sits ±2° at radius 152 and whose tip is
                // at radius 235.
                if (validRpm) triangle(polar(angleFor(config, animatedRpm) - 2f, 152f), polar(angleFor(config, animatedRpm), 235f), polar(angleFor(config, animatedRpm) + 2f, 152f), SportColors.red)

                // The face disc is painted after the needle and covers its inner end, so the hub
                // text sits on a clean background.
                drawCircle(SportColors.face, radius = 148f, center = center)
                drawCircle(Color(0xFF32363E), radius = 148f, center = center, style = Stroke(1f))
                textPaint.drawLabel(this, bodyTypeface, heavyTypeface, if (telemetry.rpmIsVirtual) if (compact) "VIRTUAL" else "VIRTUAL ENGINE" else "ENGINE", 300f, 220f, labelSize, color = SportColors.muted, maxWidth = 230f)
                textPaint.drawLabel(this, bodyTypeface, heavyTypeface, gear, 300f, 283f, 66f, color = if (shiftAdvice == "SHIFT ↑") SportColors.red else SportColors.text, bold = true, maxWidth = 170f)
                textPaint.drawLabel(this, bodyTypeface, heavyTypeface, shiftAdvice, 300f, if (compact) 321f else 309f, labelSize, color = SportColors.muted, maxWidth = 230f)
                textPaint.drawLabel(this, bodyTypeface, heavyTypeface, speed, 300f, 383f, 77f, maxWidth = 235f)
                textPaint.drawLabel(this, bodyTypeface, heavyTypeface, "km/h", 300f, 414f, labelSize, color = SportColors.muted)
                textPaint.drawLabel(this, bodyTypeface, heavyTypeface, rpmText, 300f, if (compact) 160f else 175f, labelSize, color = SportColors.muted, maxWidth = 220f)
                // Reads the raw powerKw: NaN fails the comparison and takes the normal text
                // colour.
                val powerColor = if (telemetry.powerKw < 0f) SportColors.cyan else SportColors.text
                if (compact) {
                    textPaint.drawLabel(this, bodyTypeface, heavyTypeface, "ENGINE LOAD $load", 300f, 476f, labelSize, maxWidth = 290f)
                    textPaint.drawLabel(this, bodyTypeface, heavyTypeface, "$power kW", 300f, 528f, labelSize, color = powerColor, maxWidth = 270f)
                } else {
                    drawLine(Color(0xFF353A43), Offset(185f, 445f), Offset(415f, 445f), 1f)
                    textPaint.drawLabel(this, bodyTypeface, heavyTypeface, load, 214f, 477f, 29f)
                    textPaint.drawLabel(this, bodyTypeface, heavyTypeface, power, 386f, 477f, 29f, color = powerColor)
                    textPaint.drawLabel(this, bodyTypeface, heavyTypeface, "ENGINE LOAD", 214f, 503f, labelSize, color = SportColors.muted, maxWidth = 135f)
                    textPaint.drawLabel(this, bodyTypeface, heavyTypeface, "kW", 386f, 503f, labelSize, color = SportColors.muted)
                    // Bar n fills once animatedLoad reaches (n+1)/12, so a load of 0.5 fills 6
                    // bars.
                    repeat(12) { bar ->
                        val fill = validLoad && (bar + 1) / 12f <= animatedLoad
                        drawRect(if (fill) SportColors.red else Color(0xFF32363D), Offset(169f + bar * 8f, 518f), Size(5f, 6f))
                    }
                }
            }
        }
    }
}

/**
 * A threshold survives only if it is finite, positive and at most maxRpm; otherwise it is null and
 * treated as unavailable.
 */
private fun Float?.validThreshold(config: BranoRelDialConfig): Float? =
    this?.takeIf { !it.isInfinite() && !it.isNaN() && it > 0f && it <= config.maxRpm }

/**
 * Maps 0 rpm to 140° and maxRpm to 400°, clockwise. With maxRpm 8000, 4000 rpm lands at 270°,
 * straight up.
 */
private fun angleFor(config: BranoRelDialConfig, rpm: Float): Float =
    rpm.coerceIn(0f, config.maxRpm) / config.maxRpm * 260f + 140f

/**
 * x is the horizontal centre, because textAlign was set to CENTER when the Paint was created; y is
 * the baseline. Drawing on the native canvas keeps the DrawScope's translate and scale, so all
 * values are in virtual units.
 */
private fun Paint.drawLabel(
    scope: DrawScope,
    body: Typeface,
    heavy: Typeface,
    text: String,
    x: Float,
    y: Float,
    textSize: Float,
    color: Color = SportColors.text,
    bold: Boolean = false,
    maxWidth: Float = Float.POSITIVE_INFINITY,
) {
    this.color = color.toArgb()
    typeface = if (bold) heavy else body
    this.textSize = textSize
    val measured = measureText(text)
    // Shrinks the text in proportion to fit: a width of 300 against a maxWidth of 230 scales
    // textSize by about 0.77.
    if (measured > maxWidth) this.textSize *= maxWidth / measured
    scope.drawContext.canvas.nativeCanvas.drawText(text, x, y, this)
}

/**
 * Draws an inward-pointing triangle with its tip at radius 233 and its base at 254, then the arrow
 * label just outside at 266, four units larger than the regular labels.
 */
private fun Paint.marker(
    scope: DrawScope,
    labelSize: Float,
    config: BranoRelDialConfig,
    body: Typeface,
    heavy: Typeface,
    rpm: Float,
    color: Color,
    label: String,
) {
    val angle = angleFor(config, rpm)
    scope.triangle(polar(angle, 233f), polar(angle - 2.2f, 254f), polar(angle + 2.2f, 254f), color)
    drawLabel(scope, body, heavy, label, polar(angle, 266f).x, polar(angle, 266f).y + 5f, labelSize + 4f, color)
}

/**
 * Angles are degrees measured from the +x axis. With y pointing down, 90° lands below the centre
 * at (300, 300).
 */
private fun polar(angleDegrees: Float, radius: Float): Offset {
    val radians = Math.toRadians(angleDegrees.toDouble())
    return Offset(300f + cos(radians).toFloat() * radius, 300f + sin(radians).toFloat() * radius)
}

private fun DrawScope.ring(start: Float, sweep: Float, radius: Float, color: Color, width: Float) {
    // A non-positive sweep draws nothing. This hides the redline arc when redline is at or past
    // maxRpm, and hides the progress arc at 0 rpm.
    if (sweep <= 0f) return
    drawArc(
        color, start, sweep, false,
        topLeft = Offset(300f - radius, 300f - radius),
        size = Size(radius * 2f, radius * 2f),
        style = Stroke(width),
    )
}

private fun DrawScope.triangle(a: Offset, b: Offset, c: Offset, color: Color) {
    // Closes the path so the triangle fills as a solid shape.
    drawPath(Path().apply { moveTo(a.x, a.y); lineTo(b.x, b.y); lineTo(c.x, c.y); close() }, color)
}

/*
 * Groups a fixed palette of Compose colors, visible only within this file because the object is
 * private.
 */
private object SportColors {
    /**
     * Each value is 0xAARRGGBB, and the leading FF alpha makes it fully opaque.
     */
    val background = Color(0xFF08090B)
    val face = Color(0xFF12151A)
    val track = Color(0xFF30343B)
    val text = Color(0xFFF4F4F4)
    val muted = Color(0xFFB4BAC5)
    val red = Color(0xFFFF453D)
    val amber = Color(0xFFFFD16B)
    val cyan = Color(0xFF68D7E6)
    val green = Color(0xFF80E894)
}
