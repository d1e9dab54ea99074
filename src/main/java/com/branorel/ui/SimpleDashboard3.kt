/*
 * Draws a circular sport-style gauge from one telemetry snapshot: an RPM track with a needle and a
 * motion trail, a strip of shift lights, upshift and downshift markers, gear, speed, engine load
 * and a rolling power chart. SimpleDashboard3 sizes the gauge and centers it, and
 * SimpleDashboard3Dial does the work. The dial cleans up the incoming values, animates the numeric
 * ones, and keeps a power history and trail motion in remembered state across recompositions. It
 * then paints everything in a fixed 600-unit design space that is scaled to the canvas.
 * rpmToDialDegrees is the single RPM-to-angle mapping shared by the arcs, ticks, markers and
 * needle. drawRpmTrail turns the velocity measured in a LaunchedEffect into a fading tail behind
 * the needle.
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
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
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

/**
 * Fills the available space with the background colour and places a square dial at the center,
 * plus a button at the bottom edge that calls onOpenLegacy. The dial side is the smaller of half
 * the width and the full height; for example, 1000×300 dp gives min(500, 300) = 300 dp.
 */
@Composable
fun SimpleDashboard3(
    telemetry: BranoRelTelemetry,
    modifier: Modifier = Modifier,
    config: BranoRelDialConfig = BranoRelDialConfig(),
    onOpenLegacy: () -> Unit = {},
) {
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(SportColors3.background),
    ) {
        // Fails fast with IllegalArgumentException when a parent measures without limits in either
        // direction, so the maxWidth and maxHeight used for the dial side below are finite.
        require(constraints.hasBoundedWidth && constraints.hasBoundedHeight) {
            "BranoRelSportDashboard requer largura e altura limitadas."
        }

        // Width is halved so the dial never takes more than half of a wide screen; on an 800×600
        // dp area this gives min(400, 600) = 400 dp.
        val size = minOf(maxWidth * 0.50f, maxHeight)
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            SimpleDashboard3Dial(
                telemetry = telemetry,
                modifier = Modifier.size(size),
                config = config,
            )
        }

        // Placed after the Box inside BoxWithConstraints, so it is drawn above the dial and
        // aligned to the bottom center of the whole area.
        Button(
            onClick = onOpenLegacy,
            modifier = Modifier.align(Alignment.BottomCenter),
        ) {
        }
    }
}

/**
 * Renders the gauge into whatever square or rectangle the modifier gives it. It first turns raw
 * telemetry into clamped targets, optional thresholds and display strings. It then keeps animated
 * values, the power history and trail velocity alive between recompositions. Finally it draws the
 * whole face on one Canvas in a single pass. The accessibility description is built from the same
 * strings the dial shows.
 */
@Composable
fun SimpleDashboard3Dial(
    telemetry: BranoRelTelemetry,
    modifier: Modifier = Modifier,
    config: BranoRelDialConfig = BranoRelDialConfig(),
) {
    // NaN, infinite or negative RPM counts as invalid. Invalid RPM hides the progress arc, needle
    // and trail, stops shift advice and shows "— rpm".
    val rpmValid = telemetry.rpm.isFinite() && telemetry.rpm >= 0f
    // The needle target is clamped into 0..maxRpm. Invalid RPM targets 0, so the needle animates
    // back to rest instead of freezing.
    val targetRpm = if (rpmValid) telemetry.rpm.coerceIn(0f, config.maxRpm) else 0f
    // Load is a 0..1 fraction; 1.3 becomes 1 and -0.2 becomes 0, and a non-finite load targets 0.
    val targetLoad =
        if (telemetry.engineLoad.isFinite()) telemetry.engineLoad.coerceIn(0f, 1f) else 0f
    // A threshold becomes null unless it is finite, positive and no higher than maxRpm; with
    // maxRpm 8000, an upshift point of 9000 is dropped.
    val shiftUp = telemetry.shiftUpRpm?.takeIf {
        it.isFinite() && it > 0f && it <= config.maxRpm
    }
    val shiftDown = telemetry.shiftDownRpm?.takeIf {
        it.isFinite() && it > 0f && it <= config.maxRpm
    }
    // Thresholds are usable unless both exist and the downshift point is not below the upshift point.
    val thresholdsConsistent = shiftUp == null || shiftDown == null || shiftDown < shiftUp
    // Compares the raw telemetry.rpm, not the animated value, so the text reacts immediately. With
    // upshift 6000 and downshift 2000, rpm 6100 gives "SUBIR", 1800 gives "REDUZIR" and 4000 gives
    // "GEAR". When the thresholds are inverted, thresholdsConsistent is false and the result is always
    // "GEAR".
    val shiftAdvice = when {
        rpmValid &&
            config.showShiftAdvice &&
            thresholdsConsistent &&
            shiftUp != null &&
            telemetry.rpm >= shiftUp -> "SUBIR"

        rpmValid &&
            config.showShiftAdvice &&
            thresholdsConsistent &&
            shiftDown != null &&
            telemetry.rpm <= shiftDown -> "REDUZIR"

        else -> "GEAR"
    }

    // Tweens toward the clamped target over animationMillis. The needle, progress arc, trail,
    // shift lights and marker proximity all follow this value, while the text uses the raw
    // reading.
    val animatedRpm by animateFloatAsState(
        targetValue = targetRpm,
        animationSpec = tween(config.animationMillis),
        label = "rpm",
    )
    // Remembered list of recent power samples, kept in ascending time order. It is always replaced
    // with a new list rather than changed in place, so assigning it updates the dial.
    var powerHistory by remember {
        mutableStateOf<List<PowerSample3>>(emptyList())
    }
    // Runs again whenever the sample time, the power value or the window length changes. A repeat
    // of the same time and power adds nothing.
    LaunchedEffect(
        telemetry.sampleTimeMillis,
        telemetry.powerKw,
        config.powerHistoryWindowMillis,
    ) {
        val now = telemetry.sampleTimeMillis
        val current = powerHistory
        // A sample older than the newest stored one is ignored, which keeps the list sorted. The
        // segmenting and x-positioning in the chart rely on that order; a sample with an equal
        // timestamp is still accepted.
        if (current.isNotEmpty() && now < current.last().timeMillis) return@LaunchedEffect
        // Drops samples that fall outside the window ending at the new sample; with a 10000 ms
        // window and now = 25000, samples from 15000 onward are kept.
        val trimmed = current.filter {
            it.timeMillis >= now - config.powerHistoryWindowMillis
        }
        val sample = PowerSample3(now, telemetry.powerKw)
        // Keeps at most one sample per 100 ms bucket by replacing the last one when it is in the
        // same bucket. For example, if the last sample is at 12340, a new one at 12399 replaces it
        // (both in bucket 123), while one at 12400 is appended.
        powerHistory = if (
            trimmed.isNotEmpty() &&
            trimmed.last().timeMillis / 100L == now / 100L
        ) {
            trimmed.dropLast(1) + sample
        } else {
            trimmed + sample
        }
    }
    // Holds velocity, direction, the last RPM seen and its nanoTime across effect runs, so each
    // run can measure how far the needle moved since the previous one.
    val rpmTrailMotion = remember { RpmTrailMotion3() }
    // Tracks a smoothed needle velocity and lets it decay frame by frame once the needle settles.
    LaunchedEffect(animatedRpm, rpmValid, config.trailEnabled, config.animationMillis) {
        // Wall-clock nanoseconds are used because the effect runs whenever animatedRpm changes, so
        // the gap between runs is the real time the needle took to move.
        val nowNanos = System.nanoTime()
        val deltaSeconds =
            (nowNanos - rpmTrailMotion.lastSampleNanos) / 1_000_000_000f
        // Velocity is reset when RPM is invalid, the trail is off, or animation is disabled (a
        // zero-length tween jumps, which would look like a huge speed). It is also reset on the
        // very first run, when lastSampleNanos is still 0, and after a pause longer than 250 ms,
        // where the old baseline is stale.
        if (
            !rpmValid ||
            !config.trailEnabled ||
            config.animationMillis == 0 ||
            rpmTrailMotion.lastSampleNanos == 0L ||
            deltaSeconds > 0.25f
        ) {
            rpmTrailMotion.velocity = 0f
        } else {
            // The 1 ms floor prevents division by zero when two runs share a timestamp.
            val safeDelta = deltaSeconds.coerceAtLeast(0.001f)
            // Measured in rpm per second; a move from 3000 to 3100 in 0.016 s gives 6250 rpm/s.
            val rawVelocity =
                (animatedRpm - rpmTrailMotion.lastRpm) / safeDelta
            // Direction only changes above 1 rpm/s, so a nearly still needle keeps the side its
            // tail was last drawn on.
            if (abs(rawVelocity) > 1.0f) {
                rpmTrailMotion.direction = if (rawVelocity >= 0f) 1f else -1f
            }
            val trailTau = 0.09f
            // Exponential smoothing with a 0.09 s time constant. For a 16 ms gap the factor is 1 −
            // e^(−0.178) ≈ 0.163, so velocity moves about 16% of the way toward the raw value.
            val smoothing = 1f - exp(-safeDelta / trailTau)
            rpmTrailMotion.velocity += (rawVelocity - rpmTrailMotion.velocity) * smoothing
        }
        // The baseline is stored in both branches, so a reset run still gives the next run a valid
        // starting point.
        rpmTrailMotion.lastRpm = animatedRpm
        rpmTrailMotion.lastSampleNanos = nowNanos
        // Speeds under 5 rpm/s snap to zero and end the run without starting the decay loop.
        if (abs(rpmTrailMotion.velocity) < 5.0f) {
            rpmTrailMotion.velocity = 0f
            return@LaunchedEffect
        }
        // Decays velocity once per frame until it falls below 5 rpm/s. A new animatedRpm value
        // restarts the effect and cancels this loop, so the loop only runs while the needle is
        // still. From 6250 rpm/s it takes about ln(1250) × 0.09 ≈ 0.64 s.
        var lastFrame = withFrameNanos { it }
        while (abs(rpmTrailMotion.velocity) >= 5.0f) {
            val frame = withFrameNanos { it }
            val elapsed = ((frame - lastFrame) / 1_000_000_000f)
                .coerceAtLeast(0f)
            // Uses the same 0.09 s time constant as the smoothing, so velocity falls to about 37%
            // for every 90 ms of frame time.
            rpmTrailMotion.velocity *= exp(-elapsed / 0.09f)
            lastFrame = frame
        }
        rpmTrailMotion.velocity = 0f
    }

    // Only the load bar segments use the animated load; the percentage text uses the clamped
    // target.
    val animatedLoad by animateFloatAsState(
        targetValue = targetLoad,
        animationSpec = tween(config.animationMillis),
        label = "load",
    )
    // A null threshold animates toward 0. When it comes back, its marker sweeps up from the low
    // end of the dial, although markers are only drawn while the threshold is non-null.
    val animatedShiftUp by animateFloatAsState(
        targetValue = shiftUp ?: 0f,
        animationSpec = tween(config.animationMillis),
        label = "shiftUp",
    )
    val animatedShiftDown by animateFloatAsState(
        targetValue = shiftDown ?: 0f,
        animationSpec = tween(config.animationMillis),
        label = "shiftDown",
    )
    // One Paint is shared by every text draw in the canvas. Each text call resets colour, typeface
    // and size, but not alignment, so code that switches alignment must restore CENTER afterwards.
    val textPaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
        }
    }
    // Typefaces are remembered so they are not created again on every recomposition.
    val condensedTypeface = remember {
        Typeface.create("sans-serif-condensed", Typeface.NORMAL)
    }
    val condensedBoldTypeface = remember {
        Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC)
    }

    // A missing or non-finite speed shows "—"; negative values clamp to 0 before rounding, so 12.6
    // shows "13".
    val speedValue =
        telemetry.speedKmh
            ?.takeIf { it.isFinite() }
            ?.coerceAtLeast(0f)
            ?.roundToInt()
            ?.toString()
            ?: "—"
    // Positive power gets a plus sign: 12.6 gives "+13", -4.4 gives "-4" and 0 gives "0".
    val powerValue =
        if (telemetry.powerKw.isFinite()) {
            telemetry.powerKw.roundToInt().let { value ->
                if (value > 0) "+$value" else value.toString()
            }
        } else {
            "—"
        }
    // Built from the clamped load, so 0.456 gives "46%" and 1.3 gives "100%".
    val loadValue =
        if (telemetry.engineLoad.isFinite()) {
            "${(targetLoad * 100f).roundToInt()}%"
        } else {
            "—"
        }
    // Uses the raw RPM with US grouping, so 6543.7 gives "6,544 rpm", even above maxRpm where the
    // needle stops at the end of the scale.
    val rpmValue =
        if (rpmValid) {
            "${String.format(Locale.US, "%,d", telemetry.rpm.roundToInt())} rpm"
        } else {
            "— rpm"
        }
    // Keeps at most three characters of the gear text; an empty or blank gear shows "—".
    val gearValue = telemetry.gear.take(3).ifBlank { "—" }
    // Gives screen readers the same values the dial shows. Missing thresholds read "indisponível",
    // and present ones are written as their raw float values.
    val accessibilityDescription =
        buildString {
            append("Velocidade ")
            append(speedValue)
            append(" km/h; ")
            append(rpmValue)
            append("; marcha ")
            append(gearValue)
            append("; engine load ")
            append(loadValue)
            append("; potência ")
            append(powerValue)
            append(" kW; subir em ")
            append(shiftUp ?: "indisponível")
            append("; reduzir em ")
            append(shiftDown ?: "indisponível")
            append("; ")
            append(shiftAdvice)
        }

    Canvas(
        modifier =
            modifier.semantics {
                contentDescription = accessibilityDescription
            },
    ) {
        // A zero-size canvas would make scale 0 and baseTextSize infinite, so nothing is drawn.
        if (size.minDimension <= 0f) return@Canvas
        // Everything below is drawn in a 600×600 design space centered at (300, 300).
        val designSize = 600f
        // Maps design units to pixels; a 300 px square gives 0.5, so the 291-unit bezel becomes
        // 145.5 px.
        val scale = size.minDimension / designSize
        // Compact mode applies when the dial is smaller than 290 dp. It thins the tick labels,
        // shortens the engine label and stacks the lower readouts.
        val compactScale = size.minDimension / density < 290f
        // Converts an 11 sp equivalent into design units by dividing by the scale, with a floor of
        // 14. At density 2 and font scale 1, a 600 px dial gives 22, while a 1200 px dial would
        // give 11 and is raised to 14.
        val baseTextSize = max(14f, 11f * density * fontScale / scale)

        // Centers the square drawing area in a non-square canvas; 800×600 px shifts it 100 px to
        // the right.
        translate(
            left = (size.width - size.minDimension) / 2f,
            top = (size.height - size.minDimension) / 2f,
        ) {
                // Scales around the already-translated origin, so design point (300, 300) lands in
                // the middle of the centered square.
                withTransform({
                    scale(scale, scale, Offset.Zero)
                }) {
                    // Angles are in degrees measured clockwise from the +x axis, because y grows
                    // downward. 90° points down, 270° points up, and the dial range 140°–400°
                    // leaves its gap at the bottom.
                    fun point(angleDegrees: Float, radius: Float): Offset {
                        val angle = Math.toRadians(angleDegrees.toDouble())
                        return Offset(
                            300f + cos(angle).toFloat() * radius,
                            300f + sin(angle).toFloat() * radius,
                        )
                    }

                    // Strokes an arc centered at (300, 300). A sweep of zero or less draws
                    // nothing, which covers the progress arc at 0 rpm and an empty redline zone.
                    fun ring(
                        startAngle: Float,
                        sweep: Float,
                        radius: Float,
                        color: Color,
                        width: Float,
                    ) {
                        if (sweep <= 0f) return
                        drawArc(
                            color = color,
                            startAngle = startAngle,
                            sweepAngle = sweep,
                            useCenter = false,
                            topLeft = Offset(300f - radius, 300f - radius),
                            size = Size(radius * 2f, radius * 2f),
                            style = Stroke(width),
                        )
                    }

                    // Draws centered text with y as the baseline. When the measured width exceeds
                    // maxWidth, the size is scaled by the ratio; text measuring 300 with a 230
                    // limit is drawn at about 77% of the requested size.
                    fun text(
                        value: String,
                        x: Float,
                        y: Float,
                        textSize: Float,
                        color: Color = SportColors3.text,
                        bold: Boolean = false,
                        maxWidth: Float = Float.POSITIVE_INFINITY,
                    ) {
                        textPaint.color = color.toArgb()
                        textPaint.typeface =
                            if (bold) condensedBoldTypeface else condensedTypeface
                        textPaint.textSize = textSize
                        val measuredWidth = textPaint.measureText(value)
                        if (measuredWidth > maxWidth) {
                            textPaint.textSize *= maxWidth / measuredWidth
                        }
                        drawContext.canvas.nativeCanvas.drawText(
                            value,
                            x,
                            y,
                            textPaint,
                        )
                    }

                    // Closed triangle used for the needle.
                    fun trianglePath(a: Offset, b: Offset, c: Offset): Path =
                        Path().apply {
                            moveTo(a.x, a.y)
                            lineTo(b.x, b.y)
                            lineTo(c.x, c.y)
                            close()
                        }

                    // Builds a ring sector: forward along the outer arc, straight to the inner
                    // arc's end, back along the inner arc, then closed. The shift-light housing
                    // uses 239°–301° between radii 276 and 260, which is the top of the dial.
                    fun annularPath(
                        startAngle: Float,
                        endAngle: Float,
                        outerRadius: Float,
                        innerRadius: Float,
                    ): Path =
                        Path().apply {
                            val startOuter = point(startAngle, outerRadius)
                            moveTo(startOuter.x, startOuter.y)
                            arcTo(
                                rect = Rect(
                                    300f - outerRadius,
                                    300f - outerRadius,
                                    300f + outerRadius,
                                    300f + outerRadius,
                                ),
                                startAngleDegrees = startAngle,
                                sweepAngleDegrees = endAngle - startAngle,
                                forceMoveTo = false,
                            )
                            val endInner = point(endAngle, innerRadius)
                            lineTo(endInner.x, endInner.y)
                            arcTo(
                                rect = Rect(
                                    300f - innerRadius,
                                    300f - innerRadius,
                                    300f + innerRadius,
                                    300f + innerRadius,
                                ),
                                startAngleDegrees = endAngle,
                                sweepAngleDegrees = startAngle - endAngle,
                                forceMoveTo = false,
                            )
                            close()
                        }

                    // Passed markers are fully opaque. Otherwise alpha rises from 0.65 as the
                    // needle comes within 900 rpm; a needle 450 rpm away gives proximity 0.5 and
                    // alpha 0.825.
                    fun markerColor(base: Color, passed: Boolean, value: Float): Color =
                        if (passed) {
                            base.copy(alpha = 1f)
                        } else {
                            val proximity =
                                (1f - abs(animatedRpm - value) / 900f)
                                    .coerceIn(0f, 1f)
                            base.copy(alpha = 0.65f + proximity * 0.35f)
                        }

                    // With isUpshift = true the marker counts as reached when rpm is at or above the
                    // value, which is upshift behaviour. With false it counts as reached at or
                    // below the value, which is downshift behaviour. Upshift markers get one
                    // center tick and downshift markers get two ticks at ±1.1°, so the two can be
                    // told apart without colour.
                    fun fixedMarker(value: Float, color: Color, isUpshift: Boolean) {
                        val angle = rpmToDialDegrees(config, value)
                        val isPassed = rpmValid && if (isUpshift) animatedRpm >= value else animatedRpm <= value
                        val currentColor = markerColor(color, isPassed, value)
                        val halfWidthDegrees = 3.5f
                        // A wider pass in the background colour is drawn first, so it cuts a gap
                        // in whatever lies under the marker before the coloured pass goes on top.
                        ring(
                            startAngle = angle - halfWidthDegrees,
                            sweep = halfWidthDegrees * 2f,
                            radius = 252f,
                            color = SportColors3.background,
                            width = 12f,
                        )
                        ring(
                            startAngle = angle - halfWidthDegrees,
                            sweep = halfWidthDegrees * 2f,
                            radius = 252f,
                            color = currentColor,
                            width = if (isPassed) 7f else 5f,
                        )
                        (if (isUpshift) listOf(0f) else listOf(-1.1f, 1.1f))
                            .forEach { tickOffset ->
                                val tickAngle = tickOffset + angle
                                drawLine(
                                    color = SportColors3.background,
                                    start = point(tickAngle, 244f),
                                    end = point(tickAngle, 259f),
                                    strokeWidth = 7f,
                                )
                                drawLine(
                                    color = currentColor,
                                    start = point(tickAngle, 244f),
                                    end = point(tickAngle, 259f),
                                    strokeWidth = 3f,
                                )
                            }
                    }

                    // The outer bezel uses a vertical gradient across the full 600-unit height.
                    drawCircle(
                        brush =
                            Brush.verticalGradient(
                                colors =
                                    listOf(
                                        Color(0xFF646A73),
                                        Color(0xFF181B20),
                                        Color(0xFF40444B),
                                    ),
                                startY = 0f,
                                endY = designSize,
                            ),
                        radius = 291f,
                        center = Offset(300f, 300f),
                    )
                    drawCircle(
                        brush =
                            Brush.radialGradient(
                                colors =
                                    listOf(
                                        Color(0xFF21252C),
                                        Color(0xFF0A0B0D),
                                    ),
                                center = Offset(300f, 300f),
                                radius = 286f,
                            ),
                        radius = 286f,
                        center = Offset(300f, 300f),
                    )
                    drawCircle(
                        color = Color(0xFF33363D),
                        radius = 277f,
                        center = Offset(300f, 300f),
                        style = Stroke(width = 1f),
                    )

                    // Shift-light fill runs from 0 to 1 across a window that ends at the upshift
                    // point, with the window capped at shiftUp so it never starts below 0 rpm.
                    // With a 1500 rpm window and shiftUp 6000, rpm 4500 gives 0, 5250 gives 0.5
                    // and 6000 or more gives 1.
                    val shiftLightFraction =
                        if (rpmValid && shiftUp != null && thresholdsConsistent) {
                            val windowRpm =
                                min(config.shiftLightWindowRpm, shiftUp)
                            (((animatedRpm - (shiftUp - windowRpm)) / windowRpm))
                                .coerceIn(0f, 1f)
                        } else {
                            0f
                        }

                    drawPath(
                        path = annularPath(239f, 301f, 276f, 260f),
                        color = Color(0xFF050608),
                    )
                    ring(239f, 62f, 276f, Color(0xFF424851), width = 0.8f)
                    ring(239f, 62f, 260f, Color(0xFF30363E), width = 0.8f)
                    // Twelve 4° lights on a 5° pitch starting at 240°. Light i is lit when the
                    // fill reaches (i + 1)/12, so a fill of 0.5 lights indices 0–5, which are all
                    // green. Indices 6–8 are amber and 9–11 are red.
                    repeat(12) { index ->
                        val active =
                            shiftLightFraction >= (index + 1) / 12f
                        val activeColor =
                            when {
                                index < 6 -> SportColors3.green
                                index < 9 -> SportColors3.amber
                                else -> SportColors3.red
                            }
                        drawPath(
                            path = annularPath(
                                240f + index * 5f,
                                244f + index * 5f,
                                274f,
                                262f,
                            ),
                            color = if (active) activeColor else Color(0xFF20262D),
                        )
                        // Darkens the inner third of each light, with a lighter shade when the
                        // light is lit.
                        drawPath(
                            path = annularPath(
                                240f + index * 5f,
                                244f + index * 5f,
                                266f,
                                262f,
                            ),
                            color =
                                if (active) Color.Black.copy(alpha = 0.16f)
                                else Color.Black.copy(alpha = 0.25f),
                        )
                        // Thin outline just inside the outer edge of each light, brighter when
                        // lit.
                        ring(
                            240.2f + index * 5f,
                            3.6f,
                            273f,
                            if (active) Color(0xFFEEFFF4).copy(alpha = 0.65f)
                            else Color(0xFF56616D).copy(alpha = 0.30f),
                            width = 1f,
                        )
                    }

                    // Full track across the 260° sweep from 140° to 400°.
                    ring(140f, 260f, 242f, SportColors3.track, width = 13f)
                    // The red zone runs from the redline angle to the end of the scale. A redline
                    // at or above maxRpm clamps to 400°, giving a zero sweep that draws nothing.
                    ring(
                        rpmToDialDegrees(config, config.redlineRpm),
                        400f - rpmToDialDegrees(config, config.redlineRpm),
                        242f,
                        Color(0xFFA62524),
                        width = 13f,
                    )
                    // The progress arc grows from the start of the scale to the animated needle
                    // angle.
                    if (rpmValid) {
                        ring(
                            140f,
                            rpmToDialDegrees(config, animatedRpm) - 140f,
                            242f,
                            Color(0xFFE6E9EF),
                            width = 4f,
                        )
                    }
                    // Passes the local ring function in, so the trail is drawn in the same scaled,
                    // centered design space.
                    if (rpmValid && config.trailEnabled) {
                        drawRpmTrail(
                            headAngle = rpmToDialDegrees(config, animatedRpm),
                            velocity = rpmTrailMotion.velocity,
                            direction = rpmTrailMotion.direction,
                            config = config,
                            ring = ::ring,
                        )
                    }

                    // 81 ticks at 3.25° steps cover the 260° sweep, with every tenth tick major.
                    // With maxRpm 8000 the majors fall every 1000 rpm and are labelled 0–8;
                    // compact mode labels only every second major (0, 2, 4, 6, 8).
                    repeat(81) { i ->
                        val angle = 140f + i * 3.25f
                        val major = i % 10 == 0
                        val rpm = config.maxRpm * i / 80f
                        drawLine(
                            color =
                                when {
                                    // Ticks at or beyond the redline are red, whether or not they
                                    // are major.
                                    rpm >= config.redlineRpm -> SportColors3.red
                                    major -> SportColors3.text
                                    else -> Color(0xFF747B85)
                                },
                            start = point(angle, 229f),
                            end = point(angle, if (major) 208f else 221f),
                            strokeWidth = if (major) 3f else 1f,
                        )
                        // Whole thousands print as integers and others with one decimal; with
                        // maxRpm 7000, the first major after zero is 0.875 and prints "0.9".
                        if (major && (!compactScale || i % 20 == 0)) {
                            val p = point(angle, 188f)
                            val value = rpm / 1000f
                            text(
                                value = if (value % 1f == 0f) {
                                    value.roundToInt().toString()
                                } else {
                                    String.format(Locale.US, "%.1f", value)
                                },
                                x = p.x,
                                y = p.y + 9f,
                                textSize = max(26f, baseTextSize),
                                bold = true,
                            )
                        }
                    }

                    // Markers are drawn only when the thresholds are in a consistent order and
                    // present, and at their animated positions.
                    if (thresholdsConsistent) {
                        if (shiftDown != null) {
                            fixedMarker(
                                value = animatedShiftDown,
                                color = SportColors3.cyan,
                                isUpshift = false,
                            )
                        }
                        if (shiftUp != null) {
                            fixedMarker(
                                value = animatedShiftUp,
                                color = SportColors3.amber,
                                isUpshift = true,
                            )
                        }
                    }

                    // The needle is a narrow triangle: its base is ±2° wide at radius 152 and its
                    // tip sits at 235, just inside the 242 track.
                    if (rpmValid) {
                        val pointerAngle = rpmToDialDegrees(config, animatedRpm)
                        drawPath(
                            path =
                                trianglePath(
                                    point(pointerAngle - 2f, 152f),
                                    point(pointerAngle, 235f),
                                    point(pointerAngle + 2f, 152f),
                                ),
                            color = SportColors3.red,
                        )
                    }

                    drawCircle(
                        color = SportColors3.face,
                        radius = 148f,
                        center = Offset(300f, 300f),
                    )
                    drawCircle(
                        color = Color(0xFF32363E),
                        radius = 148f,
                        center = Offset(300f, 300f),
                        style = Stroke(width = 1f),
                    )
                    // Compact mode uses the shorter label so it fits the 230-unit limit without
                    // shrinking as much.
                    text(
                        if (telemetry.rpmIsVirtual) {
                            if (compactScale) "VIRTUAL" else "VIRTUAL ENGINE"
                        } else {
                            "ENGINE"
                        },
                        300f,
                        220f,
                        baseTextSize,
                        SportColors3.muted,
                        maxWidth = 230f,
                    )
                    // The gear number turns red when the advice is "SUBIR".
                    text(
                        gearValue,
                        300f,
                        283f,
                        66f,
                        if (shiftAdvice == "SUBIR") {
                            SportColors3.red
                        } else {
                            SportColors3.text
                        },
                        bold = true,
                        maxWidth = 170f,
                    )
                    // The advice baseline moves down in compact mode, where baseTextSize is larger
                    // relative to the face.
                    text(
                        shiftAdvice,
                        300f,
                        if (compactScale) 321f else 309f,
                        baseTextSize,
                        SportColors3.muted,
                        maxWidth = 230f,
                    )
                    text(speedValue, 300f, 383f, 77f, maxWidth = 235f)
                    text("km/h", 300f, 414f, baseTextSize, SportColors3.muted)
                    text(
                        rpmValue,
                        300f,
                        if (compactScale) 160f else 175f,
                        baseTextSize,
                        SportColors3.muted,
                        maxWidth = 220f,
                    )

                    // Negative power is cyan, matching the below-zero part of the chart; NaN fails
                    // the comparison and uses the normal text colour.
                    val lowerAccent =
                        if (telemetry.powerKw < 0f) {
                            SportColors3.cyan
                        } else {
                            SportColors3.text
                        }
                    // Compact mode stacks load and power as two full-width lines. Otherwise they
                    // sit in two columns under a divider, with a segmented load bar.
                    if (compactScale) {
                        text(
                            "ENGINE LOAD $loadValue",
                            300f,
                            458f,
                            baseTextSize,
                            maxWidth = 290f,
                        )
                        text(
                            "$powerValue kW",
                            300f,
                            498f,
                            baseTextSize,
                            lowerAccent,
                            maxWidth = 270f,
                        )
                    } else {
                        drawLine(
                            color = Color(0xFF353A43),
                            start = Offset(185f, 445f),
                            end = Offset(415f, 445f),
                            strokeWidth = 1f,
                        )
                        text(loadValue, 214f, 477f, 29f)
                        text(powerValue, 386f, 477f, 29f, lowerAccent)
                        text(
                            "ENGINE LOAD",
                            214f,
                            503f,
                            baseTextSize,
                            SportColors3.muted,
                            maxWidth = 135f,
                        )
                        text("kW", 386f, 503f, baseTextSize, SportColors3.muted)
                        // Segment i is lit when (i + 1)/12 ≤ the animated load, so a load of 0.5
                        // lights six blocks; a non-finite load leaves all blocks dark.
                        repeat(12) { index ->
                            drawRect(
                                color =
                                    if (
                                        telemetry.engineLoad.isFinite() &&
                                        (index + 1) / 12f <= animatedLoad
                                    ) {
                                        SportColors3.red
                                    } else {
                                        Color(0xFF32363D)
                                    },
                                topLeft = Offset(169f + index * 8f, 518f),
                                size = Size(5f, 6f),
                            )
                        }
                    }

                    // The chart box is wider and taller in compact mode, with space on the left
                    // for axis labels.
                    val chartStart = if (compactScale) 240f else 334f
                    val chartEnd = if (compactScale) 393f else 424f
                    val chartTop = if (compactScale) 516f else 512f
                    val chartBottom = if (compactScale) 563f else 551f
                    // When every stored value is non-finite (or none are stored), a centered dash
                    // is drawn in place of the chart.
                    val finitePower = powerHistory.filter {
                        it.kw.isFinite()
                    }
                    if (finitePower.isEmpty()) {
                        textPaint.color = SportColors3.muted.toArgb()
                        textPaint.typeface = condensedTypeface
                        textPaint.textSize = baseTextSize
                        // Alignment is set explicitly because this draw does not go through
                        // text().
                        textPaint.textAlign = Paint.Align.CENTER
                        drawContext.canvas.nativeCanvas.drawText(
                            "—",
                            (chartStart + chartEnd) / 2f,
                            (chartTop + chartBottom) / 2f,
                            textPaint,
                        )
                    } else {
                        // The y range always includes 0, so the zero line stays inside the chart.
                        // Padding is at least 2 kW or 10% of the span; samples from 10 to 50 give
                        // a domain of 0–50, padding 5 and an axis from -5 to 55.
                        val yDomainMin =
                            min(0.0, finitePower.minOf { it.kw.toDouble() })
                        val yDomainMax =
                            max(0.0, finitePower.maxOf { it.kw.toDouble() })
                        val yPadding =
                            max(2.0, (yDomainMax - yDomainMin) * 0.10)
                        val adjustedYMin = yDomainMin - yPadding
                        val adjustedYMax = yDomainMax + yPadding
                        // The window ends at the newest sample's timestamp rather than the clock,
                        // so the chart scrolls only when data arrives.
                        val windowStart =
                            powerHistory.last().timeMillis -
                                config.powerHistoryWindowMillis

                        // Linear map from kW to y, with adjustedYMax at chartTop and adjustedYMin
                        // at chartBottom; the padding floor keeps the span at 4 kW or more, so the
                        // division is never by zero.
                        fun powerY(value: Double): Float =
                            (
                                chartBottom -
                                    (value - adjustedYMin) /
                                    (adjustedYMax - adjustedYMin) *
                                    (chartBottom - chartTop)
                            ).toFloat()

                        // Both the fill areas and the colour split use this baseline.
                        val chartZeroY = powerY(0.0)
                        // Gaps longer than 500 ms or non-finite samples start a new line segment.
                        val segments = mutableListOf<MutableList<PowerSample3>>()
                        var previousSample: PowerSample3? = null
                        // A non-finite sample clears the previous-sample link, so the next finite
                        // one opens a new segment. Samples at 0, 100 and 700 ms give two segments,
                        // because 600 > 500.
                        powerHistory.forEach { sample ->
                            if (!sample.kw.isFinite()) {
                                previousSample = null
                                return@forEach
                            }
                            val previous = previousSample
                            if (
                                previous == null ||
                                sample.timeMillis - previous.timeMillis > 500L
                            ) {
                                segments.add(mutableListOf())
                            }
                            segments.last() += sample
                            previousSample = sample
                        }

                        // x is the sample's position within the window, clamped to 0..1; with a
                        // 10000 ms window starting at 15000, a sample at 20000 lands halfway
                        // across.
                        fun pointFor(sample: PowerSample3): Offset {
                            val x =
                                chartStart +
                                (
                                    (sample.timeMillis - windowStart).toDouble() /
                                        config.powerHistoryWindowMillis
                                ).toFloat().coerceIn(0f, 1f) * (chartEnd - chartStart)
                            return Offset(x, powerY(sample.kw.toDouble()))
                        }

                        segments.forEach { segment ->
                            val points = segment.map(::pointFor)
                            val curve = Path().apply {
                                points.forEachIndexed { index, point ->
                                    if (index == 0) {
                                        moveTo(point.x, point.y)
                                    } else {
                                        lineTo(point.x, point.y)
                                    }
                                }
                            }
                            // The fill closes back to the zero line rather than the chart bottom,
                            // so shading always lies between the curve and zero.
                            val fill = Path().apply {
                                moveTo(points.first().x, chartZeroY)
                                points.forEach { point -> lineTo(point.x, point.y) }
                                lineTo(points.last().x, chartZeroY)
                                close()
                            }

                            // The same fill and curve are drawn twice under complementary clips,
                            // so the part above zero is in the text colour and the part below is
                            // cyan. The colour changes exactly where a line crosses zero.
                            clipRect(
                                left = chartStart,
                                top = chartTop,
                                right = chartEnd,
                                bottom = chartZeroY,
                            ) {
                                drawPath(fill, SportColors3.text.copy(alpha = 0.09f))
                                drawPath(
                                    curve,
                                    SportColors3.text,
                                    style = Stroke(width = 1.8f),
                                )
                            }
                            clipRect(
                                left = chartStart,
                                top = chartZeroY,
                                right = chartEnd,
                                bottom = chartBottom,
                            ) {
                                drawPath(
                                    fill,
                                    SportColors3.cyan.copy(alpha = 0.09f),
                                )
                                drawPath(
                                    curve,
                                    SportColors3.cyan,
                                    style = Stroke(width = 1.8f),
                                )
                            }
                        }
                        // Vertical axis at the left edge of the chart.
                        drawLine(
                            color = Color(0xFF646E7B),
                            start = Offset(chartStart, chartTop),
                            end = Offset(chartStart, chartBottom),
                            strokeWidth = 0.8f,
                        )
                        // Horizontal axis drawn at zero, not at the chart bottom.
                        drawLine(
                            color = Color(0xFF646E7B),
                            start = Offset(chartStart, chartZeroY),
                            end = Offset(chartEnd, chartZeroY),
                            strokeWidth = 0.8f,
                        )

                        // Right-aligns a whole-number label 7 units left of the chart and shrinks
                        // it to fit the column. Alignment is reset to CENTER afterwards because
                        // text() never sets it.
                        fun drawPowerAxisLabel(value: Double, y: Float) {
                            val label = String.format(Locale.US, "%.0f", value)
                            textPaint.typeface = condensedTypeface
                            textPaint.color = SportColors3.muted.toArgb()
                            textPaint.textSize = baseTextSize
                            val maxLabelWidth = if (compactScale) 72f else 47f
                            val labelWidth = textPaint.measureText(label)
                            if (labelWidth > maxLabelWidth) {
                                textPaint.textSize *= maxLabelWidth / labelWidth
                            }
                            textPaint.textAlign = Paint.Align.RIGHT
                            drawContext.canvas.nativeCanvas.drawText(
                                label,
                                chartStart - 7f,
                                y,
                                textPaint,
                            )
                            textPaint.textAlign = Paint.Align.CENTER
                        }
                        // The top label's baseline is pushed down by 0.65 of the text size so the
                        // glyphs sit inside the chart instead of above it.
                        drawPowerAxisLabel(adjustedYMax, chartTop + baseTextSize * 0.65f)
                        drawPowerAxisLabel(adjustedYMin, chartBottom)
                        // The zero label appears only outside compact mode and when there is more
                        // than one text height of room above and below the zero line, so it never
                        // overlaps the limit labels.
                        if (
                            !compactScale &&
                            chartZeroY - chartTop > baseTextSize + 2f &&
                            chartBottom - chartZeroY > baseTextSize + 2f
                        ) {
                            drawPowerAxisLabel(0.0, chartZeroY + 4f)
                        }
                        // Marks the newest sample with a dot coloured by its sign; a non-finite
                        // latest sample gets no dot.
                        val current = powerHistory.last()
                        if (current.kw.isFinite()) {
                            drawCircle(
                                color = if (current.kw < 0f) {
                                    SportColors3.cyan
                                } else {
                                    SportColors3.text
                                },
                                radius = 2f,
                                center = pointFor(current),
                            )
                        }
                    }
                }
            }
    }
}

/**
 * Clamps rpm into 0..maxRpm, then maps it linearly onto 140°–400°. With maxRpm 8000, 4000 rpm
 * gives 140 + 0.5 × 260 = 270°, straight up.
 */
private fun rpmToDialDegrees(
    config: BranoRelDialConfig,
    rpm: Float,
): Float {
    val progress = rpm.coerceIn(0f, config.maxRpm) / config.maxRpm
    return 140f + progress * 260f
}

/**
 * Intensity is speed as a fraction of trailFullSpeedRpmPerSecond, clamped to 0..1, and it sets
 * both the tail length (from 3° to trailMaxDegrees) and its brightness. The tail is cut into 36
 * slices that run back from the head against the direction of travel. Each slice is drawn as a
 * wide faint glow, a core and a thin highlight at radius 239. Even at zero velocity a 3° tail is
 * drawn at base brightness.
 */
private fun DrawScope.drawRpmTrail(
    headAngle: Float,
    velocity: Float,
    direction: Float,
    config: BranoRelDialConfig,
    ring: (Float, Float, Float, Color, Float) -> Unit,
) {
    val intensity =
        (abs(velocity) / config.trailFullSpeedRpmPerSecond)
            .coerceIn(0f, 1f)
    val tailDegrees =
        3f + intensity * (config.trailMaxDegrees - 3f)
    val segments = 36
    // Drawn from the tail end toward the needle head.
    for (index in segments - 1 downTo 0) {
        // Slice index covers the part of the tail from index/36 to (index + 1)/36 of its length
        // behind the head; with direction -1 the slices lie ahead in angle, trailing a falling
        // needle.
        val tailStart =
            headAngle - direction * tailDegrees *
                index / segments
        val tailEnd =
            headAngle - direction * tailDegrees *
                (index + 1) / segments
        // Slices are clipped to the 140°–400° scale, and a slice wholly outside it is skipped.
        val start = max(140f, min(tailStart, tailEnd))
        val end = min(400f, max(tailStart, tailEnd))
        if (end <= start) continue
        // Alpha falls with distance from the head as (1 − progress)^1.6. The head slice gets 0.32
        // + 0.65 × intensity, and the last slice keeps about 0.3% of that, since (1/36)^1.6 ≈
        // 0.0032.
        val progress = index / segments.toFloat()
        val alpha =
            (
                (1f - progress).pow(1.6f) *
                    (0.32f + intensity * 0.65f)
            )
        ring(
            start,
            end - start,
            239f,
            Color(0xFFFF241B).copy(alpha = alpha * 0.15f),
            27f,
        )
        ring(
            start,
            end - start,
            239f,
            Color(0xFFFF352B).copy(alpha = alpha),
            12f,
        )
        ring(
            start,
            end - start,
            239f,
            Color(0xFFFFB19D).copy(alpha = alpha * 0.7f),
            2f,
        )
    }
}

/*
 * Groups a fixed palette of Compose colors, visible only within this file because the object is
 * private.
 */
private object SportColors3 {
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
private class RpmTrailMotion3 {
    var velocity by mutableStateOf(0f)
    var direction by mutableStateOf(1f)
    /**
     * Plain fields: writes here never trigger recomposition, unlike velocity and direction.
     */
    var lastRpm = 0f
    var lastSampleNanos = 0L
}

/*
 * Private timestamp and kW pair, visible only within this file.
 */
private data class PowerSample3(
    val timeMillis: Long,
    val kw: Float,
)
