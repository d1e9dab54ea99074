/*
 * Draws a sporty round RPM dial in Compose from one telemetry snapshot and a dial configuration,
 * with an optional button that runs a supplied callback. The telemetry values are first checked
 * and clamped, and each is turned into a target value and a display string. Animated states then
 * smooth those targets. A per-dial motion holder tracks how fast the animated RPM is moving and
 * drives a fading trail. Drawing happens in a fixed 600x600 space, centred and scaled to the real
 * canvas, so every radius, angle and text position below is given in that space.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

@Composable
fun SimpleDashboard2(
    telemetry: BranoRelTelemetry,
    modifier: Modifier = Modifier,
    config: BranoRelDialConfig = BranoRelDialConfig(),
    onOpenLegacy: () -> Unit = {},
) {
    // The whole content area is filled with the background colour, and the dial and button are
    // laid over it.
    BoxWithConstraints(modifier.fillMaxSize().background(SportColors2.background)) {
        // This throws IllegalArgumentException during composition when either dimension is
        // unbounded, for example inside a scrollable column, because the dial size below needs a
        // finite maxWidth and maxHeight.
        require(constraints.hasBoundedWidth && constraints.hasBoundedHeight) {
            "BranoRelSportDashboard requer largura e altura limitadas."
        }
        // The dial is square and never wider than half the available width; for example, 800x400
        // dp gives min(400, 400) = 400 dp.
        val dialSize = minOf(maxWidth * 0.50f, maxHeight)
        Box(Modifier.fillMaxSize(), Alignment.Center) {
            SimpleDashboard2Dial(telemetry, Modifier.size(dialSize), config)
        }
        Button(
            onClick = onOpenLegacy,
            modifier = Modifier.align(Alignment.BottomCenter),
        ) { Text("Painel completo") }
    }
}

@Composable
fun SimpleDashboard2Dial(
    telemetry: BranoRelTelemetry,
    modifier: Modifier = Modifier,
    config: BranoRelDialConfig = BranoRelDialConfig(),
) {
    val rawRpm = telemetry.rpm
    // NaN, infinite or negative RPM counts as unavailable, which hides the needle, the progress
    // arc, the trail and the shift lights, and zeroes the animation target.
    val rpmAvailable = rawRpm.isFinite() && rawRpm >= 0f
    val targetRpm = if (rpmAvailable) rawRpm.coerceIn(0f, config.maxRpm) else 0f
    val rawLoad = telemetry.engineLoad
    val loadAvailable = rawLoad.isFinite()
    val targetLoad = if (loadAvailable) rawLoad.coerceIn(0f, 1f) else 0f
    val up = validThreshold(config, telemetry.shiftUpRpm)
    val down = validThreshold(config, telemetry.shiftDownRpm)
    // Shift advice and shift lights are suppressed when both thresholds exist but down is not
    // below up, because the two ranges would overlap.
    val thresholdsConsistent = up == null || down == null || down < up
    // Up is tested before down, so an RPM at or above the up threshold always reads "SHIFT ↑".
    // Everything else that is not at or below the down threshold falls back to "GEAR".
    val action = if (rpmAvailable && config.showShiftAdvice && thresholdsConsistent) {
        when {
            up != null && telemetry.rpm >= up -> "SHIFT ↑"
            down != null && telemetry.rpm <= down -> "SHIFT ↓"
            else -> "GEAR"
        }
    } else "GEAR"

    val animatedRpm = animateFloatAsState(targetRpm, tween(config.animationMillis), label = "rpm")
    val trailMotion = remember { RpmTrailMotion() }
    // The effect restarts each time the animated RPM changes, which cancels any decay loop still
    // running from the previous sample and takes a fresh velocity sample.
    LaunchedEffect(animatedRpm.value, rpmAvailable, config.trailEnabled, config.animationMillis) {
        val sampleNanos = System.nanoTime()
        val previousNanos = trailMotion.lastSampleNanos
        val dt = (sampleNanos - previousNanos) / 1_000_000_000f
        val targetVelocity = when {
            !rpmAvailable || !config.trailEnabled || config.animationMillis == 0 -> 0f
            // The first sample, where the stored time is still zero, and any gap longer than 0.25
            // s give no usable rate, so the velocity resets instead of spiking.
            previousNanos == 0L || dt > 0.25f -> 0f
            else -> {
                // The rate is in RPM per second, and a floor of 1 ms on dt keeps two very close
                // samples from producing a huge value.
                val sample = (animatedRpm.value - trailMotion.lastRpm) / dt.coerceAtLeast(0.001f)
                // Direction changes only on a clear move of more than 1 rpm/s, so a momentary
                // stall keeps the trail pointing the same way.
                if (abs(sample) > 1f) trailMotion.direction = if (sample >= 0f) 1f else -1f
                // This is a first-order low-pass filter with a 0.09 s time constant. For a 16 ms
                // frame the response is 1 - exp(-0.178) ≈ 0.16, so the velocity moves about 16% of
                // the way toward the new sample.
                val response = 1f - exp(-dt.coerceAtLeast(0.001f) / 0.09f)
                trailMotion.velocity + (sample - trailMotion.velocity) * response
            }
        }
        trailMotion.velocity = targetVelocity
        trailMotion.lastRpm = animatedRpm.value
        trailMotion.lastSampleNanos = sampleNanos

        // Speeds under 5 rpm/s are treated as stopped, so no frame loop is started.
        if (abs(trailMotion.velocity) < 5f) {
            trailMotion.velocity = 0f
            return@LaunchedEffect
        }

        // The first frame time is only a baseline, so the first decay step measures a real frame
        // interval rather than the time since the sample.
        var lastFrame = withFrameNanos { it }
        while (abs(trailMotion.velocity) >= 5f) {
            val frame = withFrameNanos { it }
            val elapsed = ((frame - lastFrame) / 1_000_000_000f).coerceAtLeast(0f)
            lastFrame = frame
            // Each frame scales the velocity by exp(-elapsed/0.09). A 16 ms frame multiplies it by
            // about 0.84, so 500 rpm/s falls below 5 in roughly 0.09·ln(100) ≈ 0.41 s.
            trailMotion.velocity *= exp(-elapsed / 0.09f)
        }
        trailMotion.velocity = 0f
    }
    val animatedLoad = animateFloatAsState(
        targetLoad, tween(config.animationMillis), label = "load",
    )
    // A missing threshold animates toward 0, but its marker is never drawn, because drawing checks
    // the unanimated value for null.
    val animatedUp = animateFloatAsState(
        (up ?: 0f), tween(config.animationMillis), label = "shiftUp",
    )
    val animatedDown = animateFloatAsState(
        (down ?: 0f), tween(config.animationMillis), label = "shiftDown",
    )

    // One Paint is kept across recompositions and shared by every label. drawLabel resets its
    // colour, typeface and size on each call, so settings from one label do not leak into the
    // next.
    val paint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    }
    val regularFace = remember {
        Typeface.create("sans-serif-condensed", Typeface.NORMAL)
    }
    val boldFace = remember {
        Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC)
    }
    // NaN or infinite speed shows a dash, and negative speed shows 0; for example, 87.6 becomes
    // "88".
    val speed = telemetry.speedKmh
        ?.takeIf { it.isFinite() }
        ?.coerceAtLeast(0f)
        ?.roundToInt()
        ?.toString()
        ?: "—"
    // Positive power gets an explicit plus sign and zero or negative values keep their own sign,
    // so 12.4 gives "+12", -3.2 gives "-3" and 0 gives "0".
    val power = telemetry.powerKw.takeIf { it.isFinite() }?.roundToInt()
        ?.let { value -> if (value > 0) "+$value" else "$value" }
        ?: "—"
    val loadText = if (loadAvailable) "${(targetLoad * 100f).roundToInt()}%" else "—"
    // Locale.US fixes the grouping separator to a comma, so 7250 rpm reads "7,250 rpm" whatever
    // the device locale.
    val rpmText = if (rpmAvailable) "%,d rpm".format(Locale.US, rawRpm.roundToInt()) else "— rpm"
    // Gear text is cut to three characters so it fits the centre, and blank text becomes a dash.
    val gear = telemetry.gear.take(3).ifBlank { "—" }
    // When a threshold exists the label is a Float, so it appears in the description in Float
    // form, such as "6000.0".
    val upLabel = up ?: "indisponível"
    val downLabel = down ?: "indisponível"

    val semanticDescription = "Velocidade $speed km/h; $rpmText; marcha $gear; " +
        "engine load $loadText; potência $power kW; subir em $upLabel; " +
        "reduzir em $downLabel; $action"

    // The drawing has no child nodes, so this one description is the whole accessible text of the
    // dial.
    androidx.compose.foundation.Canvas(
        modifier.semantics(mergeDescendants = false) { contentDescription = semanticDescription },
    ) {
        val side = minOf(size.width, size.height)
        if (side <= 0f) return@Canvas
        // One dial unit equals side/600 pixels; a 450 px square gives a scale of 0.75.
        val baseScale = side / 600f
        // A dial under 290 dp wide uses the compact layout, with fewer tick labels, shorter
        // captions and a text-only load and power row.
        val compact = side / density < 290f
        // Dividing by the scale turns 11 sp in screen pixels back into dial units, so small text
        // keeps its physical size. The result is never under 14 dial units.
        val smallText = max(14f, 11f * density * fontScale / baseScale)
        val translateX = (size.width - side) / 2f
        val translateY = (size.height - side) / 2f
        // This save is balanced by the restore after the scaled block, so the centring offset does
        // not stay on the shared canvas.
        drawContext.canvas.save()
        drawContext.canvas.translate(translateX, translateY)
        withTransform({ scale(baseScale, baseScale, Offset.Zero) }) {
        val c = Offset(300f, 300f)
        // This maps 0 to maxRpm onto a 260° sweep that starts at 140° and ends at 400° (40°), with
        // angles measured clockwise from 3 o'clock. For example, with maxRpm 8000, an RPM of 4000
        // maps to 270°, straight up.
        fun angle(rpm: Float) = 140f + rpm.coerceIn(0f, config.maxRpm) / config.maxRpm * 260f
        // This converts an angle and a radius to a point around the dial centre; for example, 270°
        // at radius 242 gives (300, 58).
        fun polar(deg: Float, radius: Float): Offset {
            val rad = Math.toRadians(deg.toDouble())
            return Offset(
                c.x + cos(rad).toFloat() * radius,
                c.y + sin(rad).toFloat() * radius,
            )
        }
        fun triangle(a: Offset, b: Offset, d: Offset, color: Color) {
            val path = Path().apply { moveTo(a.x, a.y); lineTo(b.x, b.y); lineTo(d.x, d.y); close() }
            drawPath(path, color)
        }
        fun marker(value: Float, color: Color, label: String) {
            val mark = angle(value)
            // The marker is a thin wedge with its tip at radius 233 pointing inward and its base
            // 4.4° wide at radius 254, and its glyph sits just outside at radius 266.
            triangle(polar(mark, 233f), polar(mark - 2.2f, 254f), polar(mark + 2.2f, 254f), color)
            val labelPos = polar(mark, 266f)
            drawLabel(
                paint,
                boldFace,
                regularFace,
                label,
                labelPos.x,
                labelPos.y + 5f,
                smallText + 4f,
                color = color,
            )
        }

        // The outer bezel is painted first, then the face, then a hairline, so the arcs and ticks
        // drawn later sit on top.
        drawCircle(
            Brush.verticalGradient(
                listOf(Color(0xFF646A73), Color(0xFF181B20), Color(0xFF40444B)),
                startY = 0f,
                endY = 600f,
            ),
            291f,
            c,
        )
        drawCircle(
            Brush.radialGradient(
                listOf(Color(0xFF21252C), Color(0xFF0A0B0D)),
                c,
                286f,
            ),
            286f,
            c,
        )
        drawCircle(Color(0xFF33363D), 277f, c, style = Stroke(1f))

        // The window is capped at the up threshold so that up minus the window never goes below
        // zero.
        val levelWindow = config.shiftLightWindowRpm.coerceAtMost(up ?: 0f)
        // The lights fill across the window just below the up threshold. For example, with up
        // 6000, a window of 1000 and an animated RPM of 5500, the level is 0.5.
        val level = if (rpmAvailable && up != null && thresholdsConsistent) {
            ((animatedRpm.value - (up - levelWindow)) / levelWindow).coerceIn(0f, 1f)
        } else 0f
        repeat(12) { index ->
            val active = level >= (index + 1) / 12f
            val color = when {
                index < 6 -> SportColors2.green
                index < 9 -> SportColors2.amber
                else -> SportColors2.red
            }
            // The twelve 3°-wide segments are spaced 4.5° apart from 243° to 292.5°, forming a
            // short band across the top of the dial at radius 269.
            val mark = 243f + index * 4.5f
            ring(mark, 3f, 269f, if (active) color else Color(0xFF292D33), 11f)
        }

        ring(140f, 260f, 242f, SportColors2.track, 13f)
        // The redline band runs from the redline angle to the end of the scale. The ring helper
        // skips it when the redline is at or beyond maxRpm and the sweep is zero.
        ring(angle(config.redlineRpm), 400f - angle(config.redlineRpm), 242f, Color(0xFFA62524), 13f)
        // At 0 rpm the sweep is 0, so this progress arc is not drawn.
        if (rpmAvailable) ring(140f, angle(animatedRpm.value) - 140f, 242f, Color(0xFFE6E9EF), 4f)
        if (rpmAvailable && config.trailEnabled) {
            drawRpmTrail(
                headAngle = angle(animatedRpm.value),
                velocityRpmPerSecond = trailMotion.velocity,
                direction = trailMotion.direction,
                config = config,
            )
        }

        // There are 81 ticks, 3.25° apart, covering the full 260° and including both ends. Every
        // tenth tick is a major tick.
        repeat(81) { index ->
            val degree = 140f + index * 3.25f
            val major = index % 10 == 0
            val rpm = config.maxRpm * index / 80f
            val color = if (rpm >= config.redlineRpm) SportColors2.red
            else if (major) SportColors2.text else Color(0xFF747B85)
            drawLine(
                color,
                polar(degree, 229f),
                polar(degree, if (major) 208f else 221f),
                strokeWidth = if (major) 3f else 1f,
            )
            // Compact dials label only every second major tick; for example, with maxRpm 8000 that
            // is 0, 2, 4, 6 and 8.
            if (major && (!compact || index % 20 == 0)) {
                val labelPosition = polar(degree, 188f)
                val value = rpm / 1000f
                // Whole thousands print with no decimal and other values print with one decimal;
                // for example, maxRpm 7000 gives 875 rpm at index 10, shown as "0.9".
                val label = if (value % 1f == 0f) value.roundToInt().toString()
                else "%.1f".format(Locale.US, value)
                drawLabel(
                    paint,
                    boldFace,
                    regularFace,
                    label,
                    labelPosition.x,
                    labelPosition.y + 9f,
                    max(26f, smallText),
                    bold = true,
                )
            }
        }

        // Each threshold marker is drawn only while its threshold is available.
        down?.let { marker(animatedDown.value, SportColors2.cyan, "↓") }
        up?.let { marker(animatedUp.value, SportColors2.amber, "↑") }
        if (rpmAvailable) {
            val mark = angle(animatedRpm.value)
            // The needle is a narrow triangle with a base 4° wide at radius 152 and its tip at
            // radius 235, just inside the arcs.
            triangle(polar(mark - 2f, 152f), polar(mark, 235f), polar(mark + 2f, 152f), SportColors2.red)
        }

        // The centre disk is painted after the needle and ticks, so every reading below sits on a
        // plain face.
        drawCircle(SportColors2.face, 148f, c)
        drawCircle(Color(0xFF32363E), 148f, c, style = Stroke(1f))

        drawLabel(
            paint,
            boldFace,
            regularFace,
            if (telemetry.rpmIsVirtual) {
                if (compact) "VIRTUAL" else "VIRTUAL ENGINE"
            } else "ENGINE",
            300f,
            220f,
            smallText,
            SportColors2.muted,
            maxWidth = 230f,
        )
        // The gear digit turns red only while the up-shift advice is showing.
        drawLabel(
            paint,
            boldFace,
            regularFace,
            gear,
            300f,
            283f,
            66f,
            if (action == "SHIFT ↑") SportColors2.red else SportColors2.text,
            bold = true,
            maxWidth = 170f,
        )
        drawLabel(
            paint,
            boldFace,
            regularFace,
            action,
            300f,
            if (compact) 321f else 309f,
            smallText,
            SportColors2.muted,
            maxWidth = 230f,
        )
        drawLabel(paint, boldFace, regularFace, speed, 300f, 383f, 77f, maxWidth = 235f)
        drawLabel(
            paint,
            boldFace,
            regularFace,
            "km/h",
            300f,
            414f,
            smallText,
            SportColors2.muted,
        )
        drawLabel(
            paint,
            boldFace,
            regularFace,
            rpmText,
            300f,
            if (compact) 160f else 175f,
            smallText,
            SportColors2.muted,
            maxWidth = 220f,
        )

        // This tests the raw power value, so NaN is not negative and shows in the normal text
        // colour.
        val powerColor = if (telemetry.powerKw < 0f) SportColors2.cyan else SportColors2.text
        if (compact) {
            drawLabel(
                paint,
                boldFace,
                regularFace,
                "ENGINE LOAD $loadText",
                300f,
                476f,
                smallText,
                maxWidth = 290f,
            )
            drawLabel(
                paint,
                boldFace,
                regularFace,
                "$power kW",
                300f,
                528f,
                smallText,
                powerColor,
                maxWidth = 270f,
            )
        } else {
            drawLine(
                Color(0xFF353A43),
                Offset(185f, 445f),
                Offset(415f, 445f),
                strokeWidth = 1f,
            )
            drawLabel(paint, boldFace, regularFace, loadText, 214f, 477f, 29f)
            drawLabel(paint, boldFace, regularFace, power, 386f, 477f, 29f, powerColor)
            drawLabel(
                paint,
                boldFace,
                regularFace,
                "ENGINE LOAD",
                214f,
                503f,
                smallText,
                SportColors2.muted,
                maxWidth = 135f,
            )
            drawLabel(
                paint,
                boldFace,
                regularFace,
                "kW",
                386f,
                503f,
                smallText,
                SportColors2.muted,
            )
            // Twelve small bars fill in steps of 1/12 of load; for example, an animated load of
            // 0.5 lights the first six.
            repeat(12) { index ->
                drawRect(
                    color = if (loadAvailable && (index + 1) / 12f <= animatedLoad.value) {
                        SportColors2.red
                    } else Color(0xFF32363D),
                    topLeft = Offset(169f + index * 8f, 518f),
                    size = Size(5f, 6f),
                )
            }
        }
        }
        drawContext.canvas.restore()
    }
}

/**
 * This keeps only finite thresholds greater than 0 and no more than maxRpm. For example, with
 * maxRpm 8000, a value of 9000 or of 0 becomes null and its marker is hidden.
 */
private fun validThreshold(config: BranoRelDialConfig, value: Float?): Float? = value?.takeIf {
    it.isFinite() && it > 0f && it <= config.maxRpm
}

private fun DrawScope.drawLabel(
    paint: Paint,
    boldFace: Typeface,
    regularFace: Typeface,
    label: String,
    x: Float,
    y: Float,
    textSize: Float,
    color: Color = SportColors2.text,
    bold: Boolean = false,
    maxWidth: Float = Float.POSITIVE_INFINITY,
) {
    paint.color = color.toArgb()
    paint.typeface = if (bold) boldFace else regularFace
    paint.textSize = textSize
    val measuredWidth = paint.measureText(label)
    // Text that is too wide shrinks in proportion to fit; a 300-unit label with a maxWidth of 230
    // is drawn at about 77% of the requested size.
    if (measuredWidth > maxWidth) paint.textSize *= maxWidth / measuredWidth
    // The native canvas receives the same translate and scale as the Compose drawing, so x and y
    // are in dial units.
    drawContext.canvas.nativeCanvas.drawText(label, x, y, paint)
}

// Arc stroke centred on the 600x600 dial's midpoint.
private fun DrawScope.ring(start: Float, sweep: Float, radius: Float, color: Color, width: Float) {
    // An empty or negative sweep draws nothing, which lets callers pass computed sweeps without
    // checking them first.
    if (sweep <= 0f) return
    drawArc(
        color,
        start,
        sweep,
        false,
        Offset(300f - radius, 300f - radius),
        Size(radius * 2f, radius * 2f),
        style = Stroke(width),
    )
}

private fun DrawScope.drawRpmTrail(
    headAngle: Float,
    velocityRpmPerSecond: Float,
    direction: Float,
    config: BranoRelDialConfig,
) {
    // Intensity grows linearly with speed up to the configured full speed, where it reaches 1.
    val intensity = (abs(velocityRpmPerSecond) / config.trailFullSpeedRpmPerSecond).coerceIn(0f, 1f)
    // The trail length runs from 3° when still up to trailMaxDegrees at full intensity; for
    // example, a maximum of 33 at intensity 0.5 gives 18°.
    val trailSpan = 3f + (config.trailMaxDegrees - 3f) * intensity
    val steps = 36
    val outerRadius = 239f
    val ribbonWidth = 12f

    // Drawn from the tail towards the head so the brighter segments end up on top.
    for (index in steps - 1 downTo 0) {
        // Segment 0 touches the head, and later segments step away from the needle opposite its
        // direction of motion, so a rising needle leaves the trail at lower angles.
        val selfStart = headAngle - direction * trailSpan * index / steps
        val selfEnd = headAngle - direction * trailSpan * (index + 1) / steps
        // Segments are clipped to the 140° to 400° scale, and a segment clipped away entirely is
        // skipped.
        val start = max(140f, min(selfStart, selfEnd))
        val end = min(400f, max(selfStart, selfEnd))
        if (end <= start) continue

        // The fade is 1 at the head and falls to about 0.003 at the last segment, since (1/36)^1.6
        // ≈ 0.0032.
        val fade = (1f - index.toFloat() / steps).pow(1.6f)
        val visibility = (0.32f + 0.65f * intensity) * fade
        val sweep = end - start
        // Each segment is drawn as three strokes: a wide faint halo, a 12-unit core and a thin
        // bright highlight.
        ring(start, sweep, outerRadius, Color(0xFFFF241B).copy(alpha = visibility * 0.15f), ribbonWidth * 2.25f)
        ring(start, sweep, outerRadius, Color(0xFFFF352B).copy(alpha = visibility), ribbonWidth)
        ring(start, sweep, outerRadius, Color(0xFFFFB19D).copy(alpha = visibility * 0.7f), 2f)
    }
}

/*
 * Groups a fixed palette of Compose colors, visible only within this file because the object is
 * private.
 */
private object SportColors2 {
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

/*
 * Holds per-trail motion values, some observed by Compose and some plain.
 */
private class RpmTrailMotion {
    var velocity by mutableStateOf(0f)
    var direction by mutableStateOf(1f)
    /**
     * Plain fields: writes here never trigger recomposition, unlike velocity and direction.
     */
    var lastRpm = 0f
    var lastSampleNanos = 0L
}
