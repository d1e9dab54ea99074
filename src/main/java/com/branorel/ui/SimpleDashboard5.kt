/*
 * Draws a sport-style instrument cluster: a full-screen audio waveform background, a square dial
 * centred over it, and a bottom-centred button that calls onOpenLegacy. The dial validates and
 * clamps the telemetry, chooses shift advice, and animates its values. It also keeps a rolling
 * power history and a decaying needle-trail velocity in remembered state. It then paints
 * everything in a 600×600 virtual space scaled to fit. Private helpers map rpm to angles from 140°
 * to 400°, place polar points around (300, 300), and draw arcs, annular sectors, outlined text and
 * the power chart. The background emits fading ghost copies of audio frames on a throttle and
 * requests frames only while ghosts exist or audio arrived within the last 500 ms.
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
import androidx.compose.runtime.rememberUpdatedState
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
import androidx.compose.ui.graphics.StrokeJoin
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
import kotlinx.coroutines.delay

/**
 * Stacks the waveform background and the dial in a centred Box. The dial's side is half the
 * available width or the full height, whichever is smaller.
 */
@Composable
fun SimpleDashboard5(
    telemetry: BranoRelTelemetry,
    modifier: Modifier = Modifier,
    config: BranoRelDialConfig = BranoRelDialConfig(),
    mode: BranoRelDriveMode = BranoRelDriveMode.SPORT,
    audio: BranoRelAudioFrame? = null,
    audioSmokeEnabled: Boolean = true,
    audioSmokeConfig: BranoRelAudioSmokeConfig = BranoRelAudioSmokeConfig(),
    onOpenLegacy: () -> Unit = {},
) {
    BoxWithConstraints(modifier.fillMaxSize().background(SportColors5.background)) {
        // Throws IllegalArgumentException when measured with unbounded width or height, because
        // dialSize below is derived from maxWidth and maxHeight.
        require(constraints.hasBoundedWidth && constraints.hasBoundedHeight) { "BranoRelSportDashboard requer largura e altura limitadas." }
        // For example, a 1000×360 dp area gives min(500, 360) = 360 dp, while an 800×500 dp area
        // gives 400 dp.
        val dialSize = minOf(maxWidth * 0.50f, maxHeight)
        Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Declared first inside the Box, so the dial paints over it.
            BranoRelAudioBackground(
                audio = audio,
                mode = mode,
                modifier = Modifier.fillMaxSize(),
                smokeEnabled = audioSmokeEnabled,
                config = audioSmokeConfig,
            )
            SimpleDashboard5Dial(
                telemetry = telemetry,
                config = config,
                modifier = Modifier.size(dialSize),
            )
        }
        // Declared after the centred Box, so it draws above the dial and the background. Its
        // content lambda is empty.
        Button(onClick = onOpenLegacy, modifier = Modifier.align(Alignment.BottomCenter), content = {})
    }
}


/**
 * Turns telemetry into validated values and shift advice, then animates rpm, load and thresholds.
 * It runs two effects: one keeps a windowed power history and one tracks trail velocity. A Canvas
 * then draws the bezel, shift lights, track, ticks, markers, needle, text stack and power chart in
 * 600-unit coordinates. The same derived strings feed both the drawing and the accessibility
 * description.
 */
@Composable
fun SimpleDashboard5Dial(
    telemetry: BranoRelTelemetry,
    modifier: Modifier = Modifier,
    config: BranoRelDialConfig = BranoRelDialConfig(),
) {
    // NaN, infinite or negative rpm counts as invalid. The target then falls to 0, and the
    // progress arc, trail, needle and shift advice are all suppressed.
    val validRpm = telemetry.rpm.isFinite() && telemetry.rpm >= 0f
    val targetRpm = if (validRpm) telemetry.rpm.coerceIn(0f, config.maxRpm) else 0f
    // Only non-finite load is invalid. Finite load is clamped to 0..1, so a load of 1.4 draws as a
    // full bar.
    val validLoad = telemetry.engineLoad.isFinite()
    val loadValue = if (validLoad) telemetry.engineLoad.coerceIn(0f, 1f) else 0f
    val shiftUp = validThreshold(config, telemetry.shiftUpRpm)
    val shiftDown = validThreshold(config, telemetry.shiftDownRpm)
    // The thresholds only conflict when both exist and down is not below up. A single missing
    // threshold still counts as valid.
    val thresholdsValid = shiftUp == null || shiftDown == null || shiftDown < shiftUp
    // Shift advice compares the raw telemetry rpm, not the clamped or animated value. With up =
    // 6000 and down = 2000, rpm 6200 gives "SUBIR", 1800 gives "REDUZIR", and 4000 gives "GEAR".
    val advice = when {
        !validRpm || !config.showShiftAdvice || !thresholdsValid -> "GEAR"
        shiftUp != null && telemetry.rpm >= shiftUp -> "SUBIR"
        shiftDown != null && telemetry.rpm <= shiftDown -> "REDUZIR"
        else -> "GEAR"
    }
    val animatedRpm by animateFloatAsState(targetRpm, tween(config.animationMillis), label = "rpm")
    // Holds the power samples shown in the chart. It is replaced as a whole list, so the Canvas
    // redraws whenever the list changes.
    val powerHistory = remember { mutableStateOf(emptyList<PowerSample5>()) }
    // The effect re-runs on each new timestamp, each new power value, or a change of window
    // length.
    LaunchedEffect(telemetry.sampleTimeMillis, telemetry.powerKw, config.powerHistoryWindowMillis) {
        val timestamp = telemetry.sampleTimeMillis
        val current = powerHistory.value
        // A sample older than the newest stored sample is dropped, which keeps the list ordered by
        // time.
        if (current.isNotEmpty() && timestamp < current.last().timeMillis) return@LaunchedEffect
        // Pruning is relative to the incoming timestamp. With a 10000 ms window and a sample at
        // 25000, entries before 15000 are removed.
        val visible = current.filter { it.timeMillis >= timestamp - config.powerHistoryWindowMillis }
        val sample = PowerSample5(timestamp, telemetry.powerKw)
        // Samples that share a 100 ms bucket replace each other. With the last sample at 12340, a
        // new sample at 12399 replaces it (both fall in bucket 123), while one at 12400 is
        // appended.
        powerHistory.value = if (visible.isNotEmpty() && visible.last().timeMillis / 100L == timestamp / 100L) {
            visible.dropLast(1) + sample
        } else {
            visible + sample
        }
    }
    // This object is remembered across recompositions. The effect below mutates its fields, and
    // drawRpmTrail reads them during drawing.
    val trailMotion = remember { RpmTrailMotion5() }
    // Every change of animatedRpm restarts this effect. Restarting cancels any decay loop still
    // suspended in withFrameNanos.
    LaunchedEffect(animatedRpm, validRpm, config.trailEnabled, config.animationMillis) {
        val now = System.nanoTime()
        val elapsed = (now - trailMotion.lastSampleNanos) / 1_000_000_000f
        // Velocity resets on the first sample (lastSampleNanos is 0), after a gap longer than 0.25
        // s, when rpm is invalid, when the trail is disabled, or when animation time is zero.
        if (!validRpm || !config.trailEnabled || config.animationMillis == 0 || trailMotion.lastSampleNanos == 0L || elapsed > 0.25f) {
            trailMotion.velocity = 0f
        } else {
            // The 1 ms floor keeps two samples with the same timestamp from dividing by zero.
            val deltaTime = elapsed.coerceAtLeast(0.001f)
            val instantaneousVelocity = (animatedRpm - trailMotion.lastRpm) / deltaTime
            // Direction changes only when the speed exceeds 1 rpm/s. Below that, tiny jitter keeps
            // the previous direction.
            if (kotlin.math.abs(instantaneousVelocity) > 1f) {
                trailMotion.direction = if (instantaneousVelocity >= 0f) 1f else -1f
            }
            // This is exponential smoothing with a 0.09 s time constant. For a 16 ms step,
            // smoothing = 1 − e^(−0.178) ≈ 0.163 of the gap toward the instantaneous velocity.
            val smoothing = 1f - exp(-deltaTime / 0.09f)
            trailMotion.velocity += (instantaneousVelocity - trailMotion.velocity) * smoothing
        }
        trailMotion.lastRpm = animatedRpm
        trailMotion.lastSampleNanos = now

        // Decai a velocidade do rastro quadro a quadro até ficar abaixo do limiar.
        if (abs(trailMotion.velocity) >= 5f) {
            // The loop only runs to the end once animatedRpm stops changing. Each frame multiplies
            // velocity by e^(−dt/0.09), so 1000 rpm/s falls below 5 after about ln(200) × 0.09 ≈
            // 0.48 s.
            var previousFrame = withFrameNanos { it }
            while (abs(trailMotion.velocity) >= 5f) {
                val frameNanos = withFrameNanos { it }
                val deltaTime = ((frameNanos - previousFrame) / 1_000_000_000f).coerceAtLeast(0f)
                trailMotion.velocity *= exp(-deltaTime / 0.09f)
                previousFrame = frameNanos
            }
        }
        // This line runs when the decay finishes or when velocity was already under 5, clearing
        // the small remainder. A cancelled loop never reaches it.
        trailMotion.velocity = 0f
    }
    val animatedLoad by animateFloatAsState(loadValue, tween(config.animationMillis), label = "load")
    // A missing threshold animates toward 0. That value is never drawn, because markers are drawn
    // only for non-null thresholds.
    val animatedShiftUp by animateFloatAsState(shiftUp ?: 0f, tween(config.animationMillis), label = "shiftUp")
    val animatedShiftDown by animateFloatAsState(shiftDown ?: 0f, tween(config.animationMillis), label = "shiftDown")
    // One Paint is shared and mutated by every drawLabel and drawPowerHistory call. drawLabel
    // relies on the CENTER alignment set here, which drawPowerHistory restores before it returns.
    val paint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    }
    val condensed = remember { Typeface.create("sans-serif-condensed", Typeface.NORMAL) }
    val condensedBold = remember { Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC) }
    // Negative speed shows as 0, and non-finite speed shows as "—". For example, 87.6 becomes
    // "88".
    val semanticSpeed = telemetry.speedKmh.takeIf { it.isFinite() }?.coerceAtLeast(0f)?.roundToInt()?.toString() ?: "—"
    // Positive power gets a "+" prefix, while zero and negative values do not. For example, 12.4
    // becomes "+12" and −3.6 becomes "-4".
    val semanticPower = telemetry.powerKw.takeIf { it.isFinite() }?.roundToInt()?.let {
        (if (it > 0) "+$it" else "$it")
    } ?: "—"
    val semanticLoad = if (validLoad) "${(loadValue * 100).roundToInt()}%" else "—"
    // Locale.US fixes the grouping separator, so 6543.4 renders as "6,543 rpm" on any device.
    val semanticRpm = if (validRpm) String.format(Locale.US, "%,d rpm", telemetry.rpm.roundToInt()) else "— rpm"
    // The gear text is limited to three characters. Blank input shows "—".
    val semanticGear = telemetry.gear.take(3).ifBlank { "—" }
    // The raw Float is interpolated, so a threshold of 6000 reads "6000.0".
    val semanticUp = shiftUp ?: "indisponível"
    val semanticDown = shiftDown ?: "indisponível"
    val semantic = "Velocidade $semanticSpeed km/h; $semanticRpm; marcha $semanticGear; engine load $semanticLoad; potência $semanticPower kW; subir em $semanticUp; reduzir em $semanticDown; $advice"

    Canvas(
        modifier = modifier.semantics { contentDescription = semantic },
    ) {
        // The dial is designed in a 600×600 space. A 300 px square gives a scale of 0.5.
        val dialScale = minOf(size.width, size.height) / 600f
        if (minOf(size.width, size.height) <= 0f) return@Canvas
        // The dial is compact when its shorter side is under 290 dp. Compact mode thins the labels
        // and switches to the stacked text layout.
        val compact = minOf(size.width, size.height) / density < 290f
        // This converts 11 sp into pixels and divides by the scale, so after scaling the text
        // renders at 11 sp, never below 14 virtual units. With density 2.75, fontScale 1 and a 660
        // px side, the scale is 1.1 and the result is 27.5.
        val adaptiveFontSize = max(14f, density * 11f * fontScale / dialScale)
        // The translation centres the square inside a non-square canvas. The scale pivots at the
        // origin so that virtual (0, 0) stays at the translated corner.
        withTransform({
            translate(
                (size.width - minOf(size.width, size.height)) / 2f,
                (size.height - minOf(size.width, size.height)) / 2f,
            )
            scale(dialScale, dialScale, pivot = Offset.Zero)
        }) {
            val center = Offset(300f, 300f)
            drawCircle(
                brush = Brush.verticalGradient(listOf(Color(0xFF646A73), Color(0xFF181B20), Color(0xFF40444B)), endY = 600f),
                radius = 288.5f,
                center = center,
                style = Stroke(5f),
            )
            drawCircle(
                brush = Brush.radialGradient(listOf(Color(0xFF21252C), Color(0xFF0A0B0D)), center = center, radius = 286f),
                radius = 286f,
                center = center,
                alpha = config.dialOpacity,
            )
            drawCircle(Color(0xFF33363D), radius = 277f, center = center, style = Stroke(1f))
            // The warning fraction rises from 0 at shiftUp − window to 1 at shiftUp. With up =
            // 6000 and window = 1500, rpm 5250 gives 0.5, which lights 6 of the 12 segments.
            val warning = if (validRpm && shiftUp != null && thresholdsValid) {
                val window = config.shiftLightWindowRpm.coerceAtMost(shiftUp)
                ((animatedRpm - (shiftUp - window)) / window).coerceIn(0f, 1f)
            } else {
                0f
            }
            // This paints the dark band under the shift lights, spanning 239° to 301° between
            // radii 260 and 276.
            drawPath(annularSector(239f, 301f, 276f, 260f), Color(0xFF050608))
            ring(239f, 62f, 276f, Color(0xFF424851), 0.8f)
            ring(239f, 62f, 260f, Color(0xFF30363E), 0.8f)
            // Twelve 4° segments sit every 5° from 240°. Segment i lights once the warning reaches
            // (i + 1)/12. Indices 0–5, 6–8 and 9–11 take three progressively hotter colours.
            for (i in 0 until 12) {
                val on = warning >= (i + 1) / 12f
                val finalColor = when {
                    i < 6 -> SportColors5.green
                    i < 9 -> SportColors5.amber
                    else -> SportColors5.red
                }
                val start = 240f + i * 5f
                drawPath(annularSector(start, start + 4f, 274f, 262f), if (on) finalColor else Color(0xFF20262D))
                drawPath(annularSector(start, start + 4f, 266f, 262f), Color.Black.copy(alpha = if (on) 0.16f else 0.25f))
                ring(start + 0.2f, 3.6f, 273f, if (on) Color(0xFFEEFFF4).copy(alpha = 0.65f) else Color(0xFF56616D).copy(alpha = 0.3f), 1f)
            }
            // The track sweeps 260° from 140°, the same range angle() maps 0..maxRpm onto.
            ring(140f, 260f, 242f, SportColors5.track, 13f)
            val redline = angle(config, config.redlineRpm)
            // The redline arc runs from the redline angle to the end of the track at 400°.
            ring(redline, 400f - redline, 242f, Color(0xFFA62524), 13f)
            if (validRpm) {
                // ring() skips a zero sweep, so nothing is drawn at 0 rpm.
                ring(140f, angle(config, animatedRpm) - 140f, 242f, Color(0xFFE6E9EF), 4f)
            }
            if (validRpm && config.trailEnabled) {
                drawRpmTrail(angle(config, animatedRpm), trailMotion.velocity, trailMotion.direction, config)
            }

            // There are 81 ticks 3.25° apart, covering 260°, and every 10th tick is major. With
            // maxRpm 8000 the major labels read 0–8. With 7000, tick 10 is 875 rpm and is labelled
            // "0.9".
            for (i in 0..80) {
                val degrees = 140f + i * 3.25f
                val major = i % 10 == 0
                val tickRpm = config.maxRpm * i / 80f
                drawLine(
                    when {
                        // Any tick at or above the redline takes the red colour, whether major or
                        // minor.
                        tickRpm >= config.redlineRpm -> SportColors5.red
                        major -> SportColors5.text
                        else -> Color(0xFF747B85)
                    },
                    polar(degrees, 229f),
                    polar(degrees, if (major) 208f else 221f),
                    if (major) 3f else 1f,
                )
                // Compact dials label only every second major tick, to avoid crowding.
                if (major && (!compact || i % 20 == 0)) {
                    drawLabel(
                        paint,
                        condensedBold,
                        condensed,
                        (tickRpm / 1000f).let { if (it % 1f == 0f) it.roundToInt().toString() else String.format(Locale.US, "%.1f", it) },
                        polar(degrees, 188f).x,
                        polar(degrees, 188f).y + 9f,
                        max(26f, adaptiveFontSize),
                        emphasized = true,
                    )
                }
            }
            // Com threshold indisponível, o marcador ausente permanece ausente.
            if (thresholdsValid) {
                // Markers receive the animated rpm through a lambda, and each marker is skipped
                // when its threshold is null.
                shiftDown?.let { drawShiftMarker(validRpm, config, { animatedRpm }, animatedShiftDown, SportColors5.cyan, false) }
                shiftUp?.let { drawShiftMarker(validRpm, config, { animatedRpm }, animatedShiftUp, SportColors5.amber, true) }
            }

            if (validRpm) {
                val needle = angle(config, animatedRpm)
                // The needle is a thin triangle: a 4° base at radius 152 and its tip at 235 on the
                // needle angle.
                triangle(polar(needle - 2f, 152f), polar(needle, 235f), polar(needle + 2f, 152f), SportColors5.red)
            }
            drawCircle(Color(0xFF32363E), radius = 148f, center = center, style = Stroke(1f))

            // The text stack is centred on x = 300. Compact mode shortens words and shifts some
            // rows. The gear turns red when the advice is "SUBIR".
            drawLabel(paint, condensedBold, condensed, if (telemetry.rpmIsVirtual) { if (compact) "VIRTUAL" else "VIRTUAL ENGINE" } else "ENGINE", 300f, 220f, adaptiveFontSize, SportColors5.muted, maxWidth = 230f)
            drawLabel(paint, condensedBold, condensed, semanticGear, 300f, 283f, 66f, if (advice == "SUBIR") SportColors5.red else SportColors5.text, emphasized = true, maxWidth = 170f)
            drawLabel(paint, condensedBold, condensed, advice, 300f, if (compact) 321f else 309f, adaptiveFontSize, SportColors5.muted, maxWidth = 230f)
            drawLabel(paint, condensedBold, condensed, semanticSpeed, 300f, 383f, 77f, maxWidth = 235f)
            drawLabel(paint, condensedBold, condensed, "km/h", 300f, 414f, adaptiveFontSize, SportColors5.muted)
            drawLabel(paint, condensedBold, condensed, semanticRpm, 300f, if (compact) 160f else 175f, adaptiveFontSize, SportColors5.muted, maxWidth = 220f)
            // Compact mode shows load and power as single text lines. Otherwise they appear as two
            // labelled columns above a segmented load bar.
            if (compact) {
                drawLabel(paint, condensedBold, condensed, "ENGINE LOAD $semanticLoad", 300f, 458f, adaptiveFontSize, maxWidth = 290f)
                drawLabel(paint, condensedBold, condensed, "$semanticPower kW", 300f, 498f, adaptiveFontSize, if (telemetry.powerKw < 0f) SportColors5.cyan else SportColors5.text, maxWidth = 270f)
            } else {
                drawLine(Color(0xFF353A43), Offset(185f, 445f), Offset(415f, 445f), 1f)
                drawLabel(paint, condensedBold, condensed, semanticLoad, 214f, 477f, 29f)
                drawLabel(paint, condensedBold, condensed, semanticPower, 386f, 477f, 29f, if (telemetry.powerKw < 0f) SportColors5.cyan else SportColors5.text)
                drawLabel(paint, condensedBold, condensed, "ENGINE LOAD", 214f, 503f, adaptiveFontSize, SportColors5.muted, maxWidth = 135f)
                drawLabel(paint, condensedBold, condensed, "kW", 386f, 503f, adaptiveFontSize, SportColors5.muted)
                // Block i lights when (i + 1)/12 ≤ animatedLoad. A load of 0.5 lights blocks 0–5.
                for (i in 0 until 12) {
                    drawRect(
                        if (validLoad && (i + 1) / 12f <= animatedLoad) SportColors5.red else Color(0xFF32363D),
                        Offset(169f + i * 8f, 518f),
                        Size(5f, 6f),
                    )
                }
            }
            // The chart's time axis spans the same window that prunes the history.
            drawPowerHistory(powerHistory.value, config.powerHistoryWindowMillis, compact, adaptiveFontSize, paint, condensed)
        }
    }
}

/**
 * Returns null for a missing, non-finite, non-positive or above-maxRpm threshold. Otherwise it
 * returns the value unchanged.
 */
private fun validThreshold(config: BranoRelDialConfig, value: Float?): Float? = value?.takeIf {
    it.isFinite() && it > 0f && it <= config.maxRpm
}

/**
 * Draws a short arc and tick at the threshold's angle. A wider background-coloured stroke goes
 * underneath to carve a gap in the track. Brightness rises as rpm nears the target within 900 rpm,
 * and the marker thickens once reached. For target 6000 and rpm 5550, approach is 0.5, giving
 * alpha 0.825. An up marker has one tick and a down marker has two ticks at ±1.1°.
 */
private fun DrawScope.drawShiftMarker(
    validRpm: Boolean,
    config: BranoRelDialConfig,
    rpm: () -> Float,
    target: Float,
    color: Color,
    up: Boolean,
) {
    val markerAngle = angle(config, target)
    // "Reached" means rpm at or above an up target, or at or below a down target. It is always
    // false when rpm is invalid.
    val reached = if (validRpm) if (up) rpm() >= target else rpm() <= target else false
    val approach = (1f - kotlin.math.abs(rpm() - target) / 900f).coerceIn(0f, 1f)
    val lineColor = color.copy(alpha = if (reached) 1f else 0.65f + approach * 0.35f)
    val start = markerAngle - 3.5f
    ring(start, 7f, 252f, SportColors5.background, 12f)
    ring(start, 7f, 252f, lineColor, if (reached) 7f else 5f)
    val offsets = if (up) floatArrayOf(0f) else floatArrayOf(-1.1f, 1.1f)
    for (offset in offsets) {
        val tickAngle = offset + markerAngle
        drawLine(SportColors5.background, polar(tickAngle, 244f), polar(tickAngle, 259f), 7f)
        drawLine(lineColor, polar(tickAngle, 244f), polar(tickAngle, 259f), 3f)
    }
}

/**
 * Shrinks text proportionally to fit maxWidth, then draws it twice at the same point: a 2-unit
 * background-coloured outline, then the fill. A 200-unit label with maxWidth 170 is drawn at 0.85×
 * size. The shared paint is left in FILL style with the label colour, and its alignment is not
 * touched.
 */
private fun DrawScope.drawLabel(
    paint: Paint,
    bold: Typeface,
    normal: Typeface,
    text: String,
    x: Float,
    y: Float,
    textSize: Float,
    color: Color = SportColors5.text,
    emphasized: Boolean = false,
    maxWidth: Float = Float.POSITIVE_INFINITY,
) {
    paint.color = color.toArgb()
    paint.typeface = if (emphasized) bold else normal
    var fitted = textSize
    paint.textSize = fitted
    val naturalWidth = paint.measureText(text)
    if (naturalWidth > maxWidth) fitted *= maxWidth / naturalWidth
    paint.textSize = fitted
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 2f
    paint.color = SportColors5.background.toArgb()
    drawContext.canvas.nativeCanvas.drawText(text, x, y, paint)
    paint.style = Paint.Style.FILL
    paint.color = color.toArgb()
    drawContext.canvas.nativeCanvas.drawText(text, x, y, paint)
}

/**
 * Maps rpm linearly onto 140°..400°. With maxRpm 8000, 4000 rpm gives 270°, which points straight
 * up in y-down screen space.
 */
private fun angle(config: BranoRelDialConfig, rpm: Float) = 140f + rpm.coerceIn(0f, config.maxRpm) / config.maxRpm * 260f
/**
 * Angles are measured clockwise from +x because y points down, and are centred on the dial's (300,
 * 300).
 */
private fun polar(degrees: Float, radius: Float): Offset {
    val r = Math.toRadians(degrees.toDouble())
    return Offset(300f + cos(r).toFloat() * radius, 300f + sin(r).toFloat() * radius)
}

/**
 * Draws a stroked arc on a circle of the given radius around the dial centre. A non-positive sweep
 * draws nothing.
 */
private fun DrawScope.ring(start: Float, sweep: Float, radius: Float, color: Color, width: Float) {
    if (sweep <= 0f) return
    drawArc(color, start, sweep, false, Offset(300f - radius, 300f - radius), Size(radius * 2f, radius * 2f), style = Stroke(width))
}

private fun DrawScope.triangle(a: Offset, b: Offset, c: Offset, color: Color) {
    drawPath(Path().apply { moveTo(a.x, a.y); lineTo(b.x, b.y); lineTo(c.x, c.y); close() }, color)
}

/**
 * Draws a fading glow behind the needle, opposite to the travel direction. The span grows from 3°
 * up to trailMaxDegrees as |velocity| approaches trailFullSpeedRpmPerSecond. Segments are drawn
 * from the tail toward the head, so brighter segments paint last. For intensity 0.5 and
 * trailMaxDegrees 33, the span is 18°.
 */
private fun DrawScope.drawRpmTrail(
    needle: Float,
    velocity: Float,
    direction: Float,
    config: BranoRelDialConfig,
) {
    val intensity = (kotlin.math.abs(velocity) / config.trailFullSpeedRpmPerSecond).coerceIn(0f, 1f)
    val signedSpan = direction * ((config.trailMaxDegrees - 3f) * intensity + 3f)
    val segments = 36
    for (index in segments - 1 downTo 0) {
        val headProgress = index.toFloat() / segments
        val segmentStart = needle - signedSpan * index / segments
        val segmentEnd = needle - signedSpan * (index + 1) / segments
        // Each segment is clipped to the 140°..400° track, and a segment lying wholly outside it
        // is skipped.
        val arcStart = kotlin.math.max(140f, kotlin.math.min(segmentStart, segmentEnd))
        val arcEnd = kotlin.math.min(400f, kotlin.math.max(segmentStart, segmentEnd))
        if (arcEnd <= arcStart) continue
        // Fade is 1 at the head and falls off with power 1.6. Three concentric strokes of
        // decreasing width then build the glow.
        val fade = (1f - headProgress).pow(1.6f)
        val alpha = fade * (0.32f + intensity * 0.65f)
        ring(arcStart, arcEnd - arcStart, 239f, Color(0xFFFF241B).copy(alpha = alpha * 0.15f), 27f)
        ring(arcStart, arcEnd - arcStart, 239f, Color(0xFFFF352B).copy(alpha = alpha), 12f)
        ring(arcStart, arcEnd - arcStart, 239f, Color(0xFFFFB19D).copy(alpha = alpha * 0.7f), 2f)
    }
}

/**
 * Builds a closed ring segment: along the outer arc from start to end, in to the inner radius,
 * then back along the inner arc.
 */
private fun annularSector(start: Float, end: Float, outer: Float, inner: Float) = Path().apply {
    moveTo(polar(start, outer).x, polar(start, outer).y)
    arcTo(Rect(300f - outer, 300f - outer, 300f + outer, 300f + outer), start, end - start, false)
    lineTo(polar(end, inner).x, polar(end, inner).y)
    arcTo(Rect(300f - inner, 300f - inner, 300f + inner, 300f + inner), end, start - end, false)
    close()
}

/**
 * Plots power over time in a fixed box. The value range always includes 0 and is padded by at
 * least 2 kW or 10% of the span. Samples -5..40 kW give a margin of 4.5 and a range of -9.5..44.5.
 * Positive parts are drawn in the text colour and negative parts in cyan, split at the zero line.
 */
private fun DrawScope.drawPowerHistory(
    samples: List<PowerSample5>,
    windowMillis: Long,
    compact: Boolean,
    adaptiveFontSize: Float,
    paint: Paint,
    condensed: Typeface,
) {
    val left = if (compact) 240f else 334f
    val right = if (compact) 393f else 424f
    val top = if (compact) 516f else 512f
    val bottom = if (compact) 563f else 551f
    val finite = samples.filter { it.kw.isFinite() }
    // With no finite samples, only a centred dash is drawn.
    if (finite.isEmpty()) {
        paint.color = SportColors5.muted.toArgb()
        paint.typeface = condensed
        paint.textSize = adaptiveFontSize
        paint.textAlign = Paint.Align.CENTER
        drawContext.canvas.nativeCanvas.drawText("—", (left + right) / 2f, (top + bottom) / 2f, paint)
        return
    }
    val observedMin = min(0.0, finite.minOf { it.kw.toDouble() })
    val observedMax = max(0.0, finite.maxOf { it.kw.toDouble() })
    val margin = max(2.0, (observedMax - observedMin) * 0.10)
    val rangeMin = observedMin - margin
    val rangeMax = observedMax + margin
    // The window ends at the newest sample's time even when that sample is non-finite. Older
    // points are placed relative to it.
    val latest = samples.last().timeMillis
    val windowStart = latest - windowMillis

    fun y(kw: Float): Float = (bottom - (kw - rangeMin) / (rangeMax - rangeMin) * (bottom - top)).toFloat()

    val zeroY = y(0f)

    // x is clamped into the box, so a sample just outside the window sits on the left edge.
    fun point(sample: PowerSample5): Offset {
        val x = left + ((sample.timeMillis - windowStart).toDouble() / windowMillis.toDouble())
            .toFloat().coerceIn(0f, 1f) * (right - left)
        return Offset(x, y(sample.kw))
    }

    // Amostras não finitas ou lacunas acima de 500 ms iniciam um novo trecho.
    val runs = mutableListOf<MutableList<PowerSample5>>()
    var previous: PowerSample5? = null
    for (sample in samples) {
        if (!sample.kw.isFinite()) {
            previous = null
            continue
        }
        // A new run starts after a non-finite sample or a gap longer than 500 ms. Disconnected
        // stretches are never joined by a line.
        if (previous == null || sample.timeMillis - previous.timeMillis > 500L) runs.add(mutableListOf())
        runs.last().add(sample)
        previous = sample
    }
    fun drawRun(fill: Path, line: Path, color: Color) {
        drawPath(fill, color.copy(alpha = 0.09f))
        drawPath(line, color, style = Stroke(1.8f))
    }
    runs.forEach { run ->
        val points = run.map { point(it) }
        val line = Path()
        points.forEachIndexed { index, offset ->
            if (index == 0) line.moveTo(offset.x, offset.y) else line.lineTo(offset.x, offset.y)
        }
        // The fill polygon closes to the zero line, so areas shade toward 0 from either side.
        val fill = Path().apply {
            moveTo(points.first().x, zeroY)
            points.forEach { lineTo(it.x, it.y) }
            lineTo(points.last().x, zeroY)
            close()
        }
        // The same paths are drawn twice under different clips: the part above zero takes the text
        // colour and the part below takes cyan.
        withTransform({ clipRect(left, top, right, zeroY) }) {
            drawRun(fill, line, SportColors5.text)
        }
        withTransform({ clipRect(left, zeroY, right, bottom) }) {
            drawRun(fill, line, SportColors5.cyan)
        }
    }

    drawLine(Color(0xFF646E7B), Offset(left, top), Offset(left, bottom), 0.8f)
    drawLine(Color(0xFF646E7B), Offset(left, zeroY), Offset(right, zeroY), 0.8f)
    paint.typeface = condensed
    paint.color = SportColors5.muted.toArgb()
    paint.textAlign = Paint.Align.RIGHT
    // Scale labels are right-aligned 7 units left of the chart and shrink to fit 72 or 47 units.
    fun drawScale(value: Double, y: Float) {
        val label = String.format(Locale.US, "%.0f", value)
        paint.textSize = adaptiveFontSize
        val maxLabelWidth = if (compact) 72f else 47f
        if (paint.measureText(label) > maxLabelWidth) paint.textSize *= maxLabelWidth / paint.measureText(label)
        drawContext.canvas.nativeCanvas.drawText(label, left - 7f, y, paint)
    }
    drawScale(rangeMax, top + adaptiveFontSize * 0.65f)
    drawScale(rangeMin, bottom)
    // The zero label appears only in the full layout, and only when it clears both edge labels by
    // a font height plus 2.
    if (!compact && zeroY - top > adaptiveFontSize + 2f && bottom - zeroY > adaptiveFontSize + 2f) {
        drawScale(0.0, zeroY + 4f)
    }
    // Restores the CENTER alignment that later drawLabel calls rely on.
    paint.textAlign = Paint.Align.CENTER
    // A dot marks the latest sample when it is finite, coloured by its sign.
    samples.last().takeIf { it.kw.isFinite() }?.let { sample ->
        drawCircle(if (sample.kw < 0f) SportColors5.cyan else SportColors5.text, 2f, point(sample))
    }
}

/**
 * SPORT gets one ink colour, and every other mode shares a second.
 */
private fun audioInk(mode: BranoRelDriveMode) = when (mode) {
    BranoRelDriveMode.SPORT -> Color(0xFFFF392E)
    else -> Color(0xFF419EFF)
}

/**
 * This scales waveform amplitude by mode: SPORT at full height, NORMAL at 72% and ECO at 50%.
 */
private fun audioGain(mode: BranoRelDriveMode) = when (mode) {
    BranoRelDriveMode.SPORT -> 1.0f
    BranoRelDriveMode.NORMAL -> 0.72f
    BranoRelDriveMode.ECO -> 0.50f
}

/**
 * Draws the live audio waveform and a trail of fading, expanding ghost copies of past frames.
 * Separate effects stamp frame arrival, clear ghosts when smoke is disabled, emit throttled
 * ghosts, and run a frame ticker. The ticker updates the now state and prunes expired ghosts, and
 * the Canvas reads that state to redraw.
 */
@Composable
fun BranoRelAudioBackground(
    audio: BranoRelAudioFrame?,
    mode: BranoRelDriveMode,
    modifier: Modifier = Modifier,
    smokeEnabled: Boolean = true,
    config: BranoRelAudioSmokeConfig = BranoRelAudioSmokeConfig(),
) {
    val ghosts = remember { mutableStateOf(emptyList<AudioGhost5>()) }
    val lastFrameNanos = remember { mutableStateOf(0L) }
    val lastEmissionNanos = remember { mutableStateOf(0L) }
    val now = remember { mutableStateOf(0L) }
    // rememberUpdatedState lets the long-lived effects read the latest mode and config without
    // restarting.
    val currentMode = rememberUpdatedState(mode)
    val currentConfig = rememberUpdatedState(config)
    // Records when each new audio frame arrives. The ticker's activity check and the waveform gate
    // both depend on it.
    LaunchedEffect(audio) { lastFrameNanos.value = System.nanoTime() }
    // Disabling smoke drops all ghosts and resets the throttle, so the first frame after
    // re-enabling emits immediately.
    LaunchedEffect(smokeEnabled) {
        if (!smokeEnabled) {
            ghosts.value = emptyList()
            lastEmissionNanos.value = 0L
        }
    }
    LaunchedEffect(audio, smokeEnabled) {
        val timestamp = System.nanoTime()
        val samples = audio?.samples ?: emptyList()
        val activeConfig = currentConfig.value
        // A ghost is emitted only when smoke is on, the frame has at least two samples, its peak
        // exceeds 0.005, and emissionIntervalMillis has passed since the last emission.
        if (smokeEnabled && samples.size >= 2 && (samples.maxOfOrNull { kotlin.math.abs(it) } ?: 0f) > 0.005f &&
            (lastEmissionNanos.value == 0L ||
                timestamp - lastEmissionNanos.value >= activeConfig.emissionIntervalMillis * 1_000_000L)
        ) {
            val amplitude = audioGain(currentMode.value) * 0.14f
            val visibleSamples = minOf(samples.size, 96)
            // Resamples to at most 96 points with x normalised to 0..1 and y around 0.52. For 480
            // samples, point i reads sample i × 5.
            val points = List(visibleSamples) { index ->
                Offset(
                    x = index / (visibleSamples - 1).toFloat(),
                    y = 0.52f - samples[(index.toLong() * samples.size / visibleSamples).toInt()] * amplitude,
                )
            }
            // Only the newest 89 ghosts are kept. Each ghost stores the config active when it was
            // born.
            ghosts.value = (ghosts.value + AudioGhost5(points, audioInk(currentMode.value), timestamp, activeConfig))
                .takeLast(89)
            lastEmissionNanos.value = timestamp
        }
    }
    // When idle, the loop polls every 50 ms without requesting frames. Otherwise each frame writes
    // now, which redraws the Canvas, and drops ghosts older than their lifetime.
    LaunchedEffect(Unit) {
        while (true) {
            val timestamp = System.nanoTime()
            val active = ghosts.value.isNotEmpty() ||
                (lastFrameNanos.value != 0L && timestamp - lastFrameNanos.value < 500_000_000L)
            if (!active) {
                // Sem fantasma nem frame recente: não pede frames, apenas aguarda.
                delay(50L)
                continue
            }
            withFrameNanos {
                val frameNow = System.nanoTime()
                now.value = frameNow
                val alive = ghosts.value.filter { (frameNow - it.bornNanos) / 1_000_000_000f < it.config.lifetimeSeconds }
                if (alive.size != ghosts.value.size) ghosts.value = alive
            }
        }
    }
    Canvas(modifier) {
        // Uses whichever is later of the ticker time and the last frame arrival, so an arrival
        // before the next tick still gets a valid age.
        val timestamp = maxOf(now.value, lastFrameNanos.value)
        // freshness is the number of seconds since the last audio frame. It is 1 when no frame has
        // ever arrived.
        val freshness = if (lastFrameNanos.value == 0L) 1f else
            ((timestamp - lastFrameNanos.value) / 1_000_000_000f).coerceAtLeast(0f)
        val ink = audioInk(mode)
        val center = size.height * 0.52f
        val maxAmplitude = size.height * 0.14f * audioGain(mode)
        val clipWidth = size.width
        val clipHeight = size.height
        withTransform({ clipRect(0f, 0f, clipWidth, clipHeight) }) {
        if (smokeEnabled) ghosts.value.forEach { ghost ->
            val age = ((timestamp - ghost.bornNanos) / 1_000_000_000f).coerceAtLeast(0f)
            val ghostConfig = ghost.config
            val expansion = (age / ghostConfig.lifetimeSeconds).coerceIn(0f, 1f)
            // Alpha fades in over 0.08 s and out with fadeExponent. At half its lifetime with
            // exponent 2, a ghost shows 0.25 × opacityMultiplier.
            val alpha = (1f - expansion).toDouble().pow(ghostConfig.fadeExponent.toDouble()).toFloat() *
                (age / 0.08f).coerceIn(0f, 1f) * ghostConfig.opacityMultiplier
            if (alpha <= 0f) return@forEach
            val growth = 1f + age * ghostConfig.expansionPerSecond
            val rise = age * ghostConfig.risePerSecond
            val source = Path().apply {
                ghost.points.forEachIndexed { index, point ->
                    val waveX = ((point.x - 0.5f) * growth + 0.5f - rise * 0.15f) * size.width
                    val waveY = ((point.y - 0.52f) * growth + 0.52f - rise) * size.height
                    if (index == 0) moveTo(waveX, waveY) else lineTo(waveX, waveY)
                }
            }
            val width = (1f + expansion * 0.7f) * ghostConfig.widthMultiplier
            strokeWave(source, ghost.ink, alpha * 0.012f, width * 18f)
            strokeWave(source, ghost.ink, alpha * 0.023f, width * 10f)
            strokeWave(source, ghost.ink, alpha * 0.040f, width * 4f)
        }

        // The gate stays at 1 while freshness is at most 0.10 s, then falls linearly to 0 at 0.45
        // s. At 0.275 s it is 0.5, flattening stale audio toward the centre line.
        val gate = (1f - ((freshness - 0.10f).coerceAtLeast(0f) / 0.35f)).coerceIn(0f, 1f)
        val source = audio?.samples ?: emptyList()

        val signal = Path()
        // With fewer than two samples, a flat line across the centre is drawn instead.
        if (source.size >= 2) {
            source.forEachIndexed { index, sample ->
                val x = index / (source.size - 1).toFloat() * size.width
                val y = center - sample * maxAmplitude * gate
                if (index == 0) signal.moveTo(x, y) else signal.lineTo(x, y)
            }
        } else {
            signal.moveTo(0f, center)
            signal.lineTo(size.width, center)
        }
        val level = (source.maxOfOrNull { kotlin.math.abs(it) } ?: 0f) * gate
        // The glow strokes appear only when the gated peak exceeds 0.005. The thin core line is
        // always drawn, at 0.88 alpha when active and 0.15 when quiet.
        if (level > 0.005f) {
            strokeWave(signal, ink, 0.035f, 16f)
            strokeWave(signal, ink, 0.065f, 8f)
            strokeWave(signal, ink, 0.180f, 3f)
        }
        strokeWave(signal, ink, if (level > 0.005f) 0.880f else 0.15f, 1.2f)
        }
    }
}

/**
 * Width is given in dp and multiplied by density. Alpha is clamped to 0..1, and round joins smooth
 * the sharp corners of the polyline.
 */
private fun DrawScope.strokeWave(path: Path, color: Color, alpha: Float, width: Float) {
    drawPath(
        path,
        color.copy(alpha = alpha.coerceIn(0f, 1f)),
        style = Stroke(width = width * density, join = StrokeJoin.Round),
    )
}

/*
 * Groups a fixed palette of Compose colors, visible only within this file because the object is
 * private.
 */
private object SportColors5 {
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
private class RpmTrailMotion5 {
    var velocity by mutableStateOf(0f)
    var direction by mutableStateOf(1f)
    /**
     * Plain fields: writes here never trigger recomposition, unlike velocity and direction.
     */
    var lastRpm = 0f
    var lastSampleNanos = 0L
}

/*
 * File-private data pair whose equality and hashing compare both timeMillis and kw.
 */
private data class PowerSample5(
    val timeMillis: Long,
    val kw: Float,
)

/**
 * Bundles drawn points, ink color, nanosecond birth time and smoke configuration into one value.
 */
private data class AudioGhost5(
    val points: List<Offset>,
    val ink: Color,
    val bornNanos: Long,
    val config: BranoRelAudioSmokeConfig
)
