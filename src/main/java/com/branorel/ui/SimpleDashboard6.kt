/*
 * Draws a sport-style dashboard: a round tachometer and speed dial over a full-screen live audio
 * waveform, plus a button that calls onOpenLegacy. SimpleDashboard6 sizes the dial from its
 * bounded constraints and stacks three layers: the audio background, the dial, then the button.
 * The dial checks its telemetry, keeps a short power history and an RPM trail state in remembered
 * objects updated by LaunchedEffect coroutines, and paints everything on one Canvas in a 600×600
 * coordinate space. The background keeps a bounded list of fading "smoke" copies of past
 * waveforms, driven by an emission effect and a ticking effect.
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
import androidx.compose.runtime.State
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
import androidx.compose.ui.graphics.ClipOp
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
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.delay

/**
 * Dashboard 6: mostrador central de RPM e velocidade sobre a onda de áudio
 * de fundo, com um botão para abrir o painel legado.
 */
@Composable
fun SimpleDashboard6(
    telemetry: BranoRelTelemetry,
    modifier: Modifier = Modifier,
    config: BranoRelDialConfig = BranoRelDialConfig(),
    mode: BranoRelDriveMode = BranoRelDriveMode.SPORT,
    audio: BranoRelAudioFrame? = null,
    audioSmokeEnabled: Boolean = true,
    audioSmokeConfig: BranoRelAudioSmokeConfig = BranoRelAudioSmokeConfig(),
    onOpenLegacy: () -> Unit = {}
) {
    // BoxWithConstraints exposes maxWidth and maxHeight, and the dial size is derived from them.
    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .background(SportColors6.background)
    ) {
        // Throws when either dimension is unbounded, for example inside a scrolling container,
        // because the dial size below needs a finite width and height.
        require(constraints.hasBoundedWidth && constraints.hasBoundedHeight) {
            "BranoRelSportDashboard requer largura e altura limitadas."
        }

        // The dial takes at most half the width or the full height, whichever is smaller, then 80%
        // of that; e.g. 800×360 dp gives min(400, 360) × 0.8 = 288 dp.
        val dialSize = minOf(maxWidth * 0.50f, maxHeight) * 0.80f
        // The audio background is declared first inside this centered Box, so the dial is drawn on
        // top of it.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Onda de áudio como fundo do painel inteiro.
            SimpleDashboard6AudioBackground(
                audio = audio,
                mode = mode,
                rpm = telemetry.rpm,
                redline = config.redlineRpm,
                smokeEnabled = audioSmokeEnabled,
                smokeConfig = audioSmokeConfig,
                modifier = Modifier.fillMaxSize()
            )
            // Only the dial is size-limited; the background fills the whole Box.
            SimpleDashboard6Dial(
                telemetry = telemetry,
                config = config,
                modifier = Modifier.size(dialSize)
            )
        }
        // Botão para abrir o painel legado.
        Button(
            onClick = onOpenLegacy,
            modifier = Modifier.align(Alignment.BottomCenter),
            content = { Text("Abrir modelo 2") }
        )
    }
}

/**
 * Validates telemetry, derives the shift advice, keeps a rolling power history and an RPM-trail
 * velocity, and then paints the whole gauge on one Canvas. All geometry is written for a 600-unit
 * square centered at (300, 300) and scaled to the real size. Angles follow Compose's convention:
 * degrees clockwise from the positive x axis, so 270° is straight up.
 */
@Composable
fun SimpleDashboard6Dial(
    telemetry: BranoRelTelemetry,
    modifier: Modifier = Modifier,
    config: BranoRelDialConfig = BranoRelDialConfig()
) {
    // RPM counts as valid only when finite and non-negative; an invalid value hides the needle,
    // progress arc, trail and advice instead of being drawn clamped.
    val rpmIsValid = !telemetry.rpm.isInfinite() && !telemetry.rpm.isNaN() && telemetry.rpm >= 0f
    // A valid RPM above config.maxRpm is pinned to the end of the scale for drawing.
    val safeRpm = if (rpmIsValid) telemetry.rpm.coerceIn(0f, config.maxRpm) else 0f
    val loadIsValid = !telemetry.engineLoad.isInfinite() && !telemetry.engineLoad.isNaN()
    // Load, unlike RPM, keeps a negative value as valid and clamps it to 0.
    val safeLoad = if (loadIsValid) telemetry.engineLoad.coerceIn(0f, 1f) else 0f

    // A shift threshold is dropped (becomes null) unless it is finite, positive and no larger than
    // maxRpm, so a marker can never fall outside the scale.
    val safeShiftUp = telemetry.shiftUpRpm?.takeIf {
        !it.isInfinite() && !it.isNaN() && it > 0f && it <= config.maxRpm
    }
    val safeShiftDown = telemetry.shiftDownRpm?.takeIf {
        !it.isInfinite() && !it.isNaN() && it > 0f && it <= config.maxRpm
    }
    // With both thresholds present, the downshift point must lie strictly below the upshift point;
    // if not, the advice, shift lights and markers are all suppressed.
    val thresholdsAreConsistent = safeShiftUp == null || safeShiftDown == null || safeShiftDown < safeShiftUp
    val showAdvice = rpmIsValid && config.showShiftAdvice && thresholdsAreConsistent
    // Upshift wins over downshift when both match; e.g. shift-up 6000 and RPM 6100 gives "SUBIR",
    // RPM 1500 with shift-down 1800 gives "REDUZIR", anything between gives "GEAR".
    val advice = when {
        !showAdvice -> "GEAR"
        safeShiftUp != null && telemetry.rpm >= safeShiftUp -> "SUBIR"
        safeShiftDown != null && telemetry.rpm <= safeShiftDown -> "REDUZIR"
        else -> "GEAR"
    }

    // Histórico cru de potência do BranoRel. Amostras mais antigas que a janela
    // configurada são descartadas; uma amostra no mesmo intervalo de 100 ms
    // substitui a anterior.
    val powerHistory = remember { mutableStateOf(emptyList<PowerSample6>()) }
    // Keyed on sample time, power and window, so a repeated identical reading doesn't add a point.
    // A sample older than the last stored one is ignored. Example with a 10000 ms window: a sample
    // at 12345 gives cutoff 2345, and because a kept last point at 12310 shares bucket 12345 / 100
    // = 123, it is replaced rather than appended.
    LaunchedEffect(telemetry.sampleTimeMillis, telemetry.powerKw, config.powerHistoryWindowMillis) {
        val sampleTime = telemetry.sampleTimeMillis
        val current = powerHistory.value
        if (current.isEmpty() || sampleTime >= current.last().timeMillis) {
            val cutoff = sampleTime - config.powerHistoryWindowMillis
            val kept = current.filter { it.timeMillis >= cutoff }
            val appended = PowerSample6(sampleTime, telemetry.powerKw)
            powerHistory.value = when {
                // An empty kept list just receives the first point; the bucket check below needs a
                // last element.
                kept.isEmpty() -> kept + appended
                kept.last().timeMillis / 100L == sampleTime / 100L -> kept.dropLast(1) + appended
                else -> kept + appended
            }
        }
    }

    // The needle, progress arc, trail and shift lights all read this animated value rather than
    // the raw RPM.
    val animatedRpm = animateFloatAsState(
        targetValue = safeRpm,
        animationSpec = tween(config.animationMillis),
        label = "rpm"
    )

    // Rastro de RPM: a velocidade do ponteiro é suavizada a cada mudança e,
    // depois, decai quadro a quadro até ficar abaixo do limiar visível.
    val trailMotion = remember { RpmTrailMotion6() }
    // Keyed on animatedRpm.value, so the effect restarts on every animated value; each restart
    // cancels the previous decay loop. The decay therefore only runs its course once the RPM stops
    // changing.
    LaunchedEffect(animatedRpm.value, rpmIsValid, config.trailEnabled, config.animationMillis) {
        val now = System.nanoTime()
        // Seconds since the previous restart; the first run, when lastSampleNanos is still 0, and
        // any gap above 0.25 s reset the velocity instead of producing a huge rate.
        val frameDt = ((now - trailMotion.lastSampleNanos).toFloat() / 1_000_000_000f)
        if (rpmIsValid && config.trailEnabled && config.animationMillis != 0 &&
            trailMotion.lastSampleNanos != 0L && frameDt <= 0.25f
        ) {
            // A floor of 1 ms keeps two restarts within the same nanosecond from dividing by zero.
            val dt = frameDt.coerceAtLeast(0.001f)
            val instantVelocity = (animatedRpm.value - trailMotion.lastRpm) / dt
            // Direction only flips on a rate above 1 rpm/s, so tiny jitter doesn't reverse the
            // trail.
            if (kotlin.math.abs(instantVelocity) > 1f) {
                trailMotion.direction = if (instantVelocity >= 0f) 1f else -1f
            }
            // Exponential smoothing with a 0.09 s time constant; at dt = 0.016 s the factor is 1 −
            // e^(−0.178) ≈ 0.16, so velocity moves 16% toward the instant rate.
            val smoothing = 1f - kotlin.math.exp(-dt / 0.09f)
            trailMotion.velocity += (instantVelocity - trailMotion.velocity) * smoothing
        } else {
            trailMotion.velocity = 0f
        }
        // Stored after use so the next restart measures the change from this value.
        trailMotion.lastRpm = animatedRpm.value
        trailMotion.lastSampleNanos = now

        // Below 5 rpm/s the trail is treated as invisible and nothing is scheduled.
        if (kotlin.math.abs(trailMotion.velocity) >= 5f) {
            // The first frame only provides a time base, so the first decay step uses a real frame
            // interval.
            var lastFrameNanos = withFrameNanos { it }
            while (true) {
                // Abaixo do limiar o rastro some e a corrotina termina.
                if (kotlin.math.abs(trailMotion.velocity) < 5f) {
                    trailMotion.velocity = 0f
                    break
                }
                val frameNanos = withFrameNanos { it }
                val decayDt = (((frameNanos - lastFrameNanos).toFloat()) / 1_000_000_000f).coerceAtLeast(0f)
                lastFrameNanos = frameNanos
                // Same 0.09 s time constant as the smoothing; at about 16 ms per frame each step
                // keeps ≈ 84%, so 500 rpm/s drops below 5 in roughly 26 frames.
                trailMotion.velocity *= kotlin.math.exp(-decayDt / 0.09f)
            }
        } else {
            trailMotion.velocity = 0f
        }
    }
    val animatedLoad = animateFloatAsState(
        targetValue = safeLoad,
        animationSpec = tween(config.animationMillis),
        label = "load"
    )
    // A missing threshold animates toward 0, but markers are drawn only for non-null thresholds,
    // so that value never shows.
    val animatedShiftUp = animateFloatAsState(
        targetValue = safeShiftUp ?: 0f,
        animationSpec = tween(config.animationMillis),
        label = "shiftUp"
    )
    val animatedShiftDown = animateFloatAsState(
        targetValue = safeShiftDown ?: 0f,
        animationSpec = tween(config.animationMillis),
        label = "shiftDown"
    )

    // One Paint is shared by every text draw in the dial and by the power chart, so each drawing
    // routine sets every property it depends on before drawing.
    val paint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    }
    val regularTypeface = remember {
        Typeface.create("sans-serif-condensed", Typeface.NORMAL)
    }
    val boldTypeface = remember {
        Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC)
    }

    // Negative speeds show as 0, non-finite ones as a dash.
    val speedText = telemetry.speedKmh.takeIf { !it.isInfinite() && !it.isNaN() }
        ?.coerceAtLeast(0f)?.roundToInt()?.toString() ?: "—"
    // Positive power gets an explicit plus sign after rounding: 12.4 → "+12", 0 → "0", −3.2 →
    // "-3".
    val powerText = telemetry.powerKw
        .takeIf { !it.isInfinite() && !it.isNaN() }
        ?.roundToInt()
        ?.let { if (it > 0) "+$it" else it.toString() }
        ?: "—"
    val loadText = if (loadIsValid) "${(safeLoad * 100).roundToInt()}%" else "—"
    val rpmText = if (rpmIsValid) {
        // Locale.US fixes the grouping separator: 6543.4 → "6,543 rpm" regardless of device
        // language.
        String.format(Locale.US, "%,d rpm", telemetry.rpm.roundToInt())
    } else {
        "— rpm"
    }
    // Only the first three characters of the gear are shown; a blank gear shows a dash.
    val gearText = telemetry.gear.take(3).ifBlank { "—" }
    // Accessibility text repeats the same values the Canvas paints, since drawn text is invisible
    // to screen readers.
    val semanticDescription = "Velocidade $speedText km/h; $rpmText; " +
        "marcha $gearText; engine load $loadText; " +
        "potência $powerText kW; subir em ${safeShiftUp ?: "indisponível"}; " +
        "reduzir em ${safeShiftDown ?: "indisponível"}; $advice"

    Canvas(modifier.semantics { contentDescription = semanticDescription }) {
        // The dial draws into the largest centered square; non-square sizes leave equal margins.
        val side = min(size.width, size.height)
        // Returns before save(), so the save/restore pair below always stays balanced.
        if (side <= 0f) return@Canvas

        // One unit equals side/600 pixels; e.g. a 900 px side gives sx = 1.5.
        val sx = side / 600f
        // Compact layout applies when the square is under 290 dp; it thins tick labels and
        // restacks the lower readouts.
        val compact = side / density < 290f
        // Dividing by sx cancels the later scale, so this text ends up about 11 sp on screen
        // whatever the dial size, but never under 14 units.
        val baseTextSize = (density * 11f * fontScale / sx).coerceAtLeast(14f)
        // dx and dy are the margins that center the square inside a non-square Canvas.
        val dx = (size.width - side) / 2f
        val dy = (size.height - side) / 2f

        // Save pairs with the restore at the end of the Canvas block and undoes the centering
        // translate.
        drawContext.canvas.save()
        drawContext.canvas.translate(dx, dy)

        // Scaling about the origin after the translate maps the 600-unit design square onto the
        // centered square.
        withTransform({ scale(sx, sx, pivot = Offset.Zero) }) {

            // ── Cor do tacômetro e luzes de troca ─────────────────────────
            drawCircle(
                brush = Brush.verticalGradient(
                    colors = listOf(Color(0xFF646A73), Color(0xFF181B20), Color(0xFF40444B)),
                    startY = 0f,
                    endY = 600f
                ),
                radius = 288.5f,
                center = Offset(300f, 300f),
                style = Stroke(width = 5f)
            )
            // The dial face alone takes config.dialOpacity, letting the audio waveform show
            // through it.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Color(0xFF21252C), Color(0xFF0A0B0D)),
                    center = Offset(300f, 300f),
                    radius = 286f
                ),
                radius = 286f,
                center = Offset(300f, 300f),
                alpha = config.dialOpacity
            )
            drawCircle(
                color = Color(0xFF33363D),
                radius = 277f,
                center = Offset(300f, 300f),
                style = Stroke(width = 1f)
            )

            // The 12 lights fill from the start of the window before shift-up to the shift-up
            // point.
            val lightCount = 12
            // The lead window is capped at the shift-up RPM so the threshold can't go negative;
            // e.g. shift-up 6000 with a 1000 rpm window gives threshold 5000.
            val lightLead = min(config.shiftLightWindowRpm, safeShiftUp ?: 1f)
            val lightThreshold = safeShiftUp?.minus(lightLead)
            // Progress runs from 0 at the threshold to 1 at shift-up; with threshold 5000, lead
            // 1000 and RPM 5500 it is 0.5.
            val shiftLightProgress = if (rpmIsValid && lightThreshold != null && thresholdsAreConsistent) {
                ((animatedRpm.value - lightThreshold) / lightLead).coerceIn(0f, 1f)
            } else {
                0f
            }

            // Arc helper around the dial center; a zero or negative sweep is skipped, e.g. the
            // progress arc at 0 RPM.
            fun ring(startAngle: Float, sweep: Float, radius: Float, color: Color, width: Float) {
                if (sweep <= 0f) return
                drawArc(
                    color = color,
                    startAngle = startAngle,
                    sweepAngle = sweep,
                    useCenter = false,
                    topLeft = Offset(300f - radius, 300f - radius),
                    size = Size(radius * 2f, radius * 2f),
                    style = Stroke(width = width)
                )
            }

            // Point at the given angle and radius from (300, 300); y grows downward, so 90° is
            // below the center.
            fun polar(angle: Float, radius: Float): Offset {
                val radians = Math.toRadians(angle.toDouble())
                return Offset(300f + radius * cos(radians).toFloat(), 300f + radius * sin(radians).toFloat())
            }

            // Filled triangle used for the needle.
            fun triangle(a: Offset, b: Offset, c: Offset, color: Color) {
                drawPath(
                    Path().apply {
                        moveTo(a.x, a.y); lineTo(b.x, b.y); lineTo(c.x, c.y); close()
                    },
                    color
                )
            }

            // Draws centered text at a baseline, shrinking the font to fit maxTextWidth; e.g. text
            // measuring 300 with a 230 limit is drawn at 230/300 ≈ 0.77 of the size.
            fun drawText(
                text: String,
                x: Float,
                y: Float,
                size: Float,
                color: Color = SportColors6.text,
                bold: Boolean = false,
                maxTextWidth: Float = Float.POSITIVE_INFINITY
            ) {
                paint.color = color.toArgb()
                paint.typeface = if (bold) boldTypeface else regularTypeface
                paint.textSize = size
                val measured = paint.measureText(text)
                if (measured > maxTextWidth) {
                    paint.textSize *= maxTextWidth / measured
                }
                // A 2-unit outline in the background color is drawn first so text stays readable
                // over arcs and ticks, then the fill goes on top.
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 2f
                paint.color = SportColors6.background.toArgb()
                drawContext.canvas.nativeCanvas.drawText(text, x, y, paint)
                paint.style = Paint.Style.FILL
                paint.color = color.toArgb()
                drawContext.canvas.nativeCanvas.drawText(text, x, y, paint)
            }

            // Maps 0..maxRpm onto 140°..400°, a 260° sweep; with maxRpm 8000, 4000 rpm lands at
            // 270°, straight up. maxRpm must be positive.
            fun angleForRpm(rpm: Float): Float =
                140f + 260f * (rpm.coerceIn(0f, config.maxRpm) / config.maxRpm)

            // Draws a fading tail behind the needle, longer the faster the RPM is moving.
            fun drawRpmTrail(
                centerAngle: Float,
                velocity: Float,
                direction: Float
            ) {
                // Speed is normalized to 0..1 by trailFullSpeedRpmPerSecond; the tail grows from
                // 3° toward trailMaxDegrees.
                val speed = (kotlin.math.abs(velocity) / config.trailFullSpeedRpmPerSecond).coerceIn(0f, 1f)
                val length = 3f + (config.trailMaxDegrees - 3f) * speed

                // The tail is split into 36 bands; direction decides which side of the needle it
                // falls on.
                val bands = 36
                // Bands go from the farthest to the nearest, so brighter bands near the needle
                // paint over dimmer ones.
                for (i in bands - 1 downTo 0) {
                    val oldEnd = centerAngle - (direction * length * i) / bands
                    val start = centerAngle - (direction * length * (i + 1)) / bands
                    // Each band is clamped to the scale's 140°..400° range and skipped if nothing
                    // of it remains.
                    val left = minOf(oldEnd, start).coerceAtLeast(140f)
                    val right = maxOf(oldEnd, start).coerceAtMost(400f)
                    if (right <= left) continue
                    // Alpha falls off with distance; at full speed the nearest band has (1)^1.6 ×
                    // 0.97 = 0.97.
                    val t = i / bands.toFloat()
                    // Faixas mais distantes do ponteiro ficam mais apagadas.
                    val alpha = (1f - t).pow(1.6f) * (0.32f + 0.65f * speed)
                    // Three concentric strokes on the same band: a wide faint glow, a main body
                    // and a thin bright core.
                    ring(left, right - left, 239f, Color(0xFFFF241B).copy(alpha = alpha * 0.15f), 27f)
                    ring(left, right - left, 239f, Color(0xFFFF352B).copy(alpha = alpha), 12f)
                    ring(left, right - left, 239f, Color(0xFFFFB19D).copy(alpha = alpha * 0.7f), 2f)
                }
            }

            // Marcador de meta de troca; fica totalmente aceso quando o RPM já
            // passou do alvo e se intensifica à medida que se aproxima dele.
            fun drawMarker(target: Float, rpm: State<Float>, color: Color, upshift: Boolean) {
                // Place the marker by the animated target, so it slides when the threshold
                // changes.
                val angle = angleForRpm(target)
                // Upshift is reached at or above the target, downshift at or below it; invalid RPM
                // never counts as reached.
                val reached = rpmIsValid && if (upshift) rpm.value >= target else rpm.value <= target
                // Brightness rises within 900 rpm of the target; e.g. target 6000 and RPM 5550
                // give proximity 0.5 and alpha 0.825.
                val proximity = (1f - kotlin.math.abs(rpm.value - target) / 900f).coerceIn(0f, 1f)
                val markerColor = color.copy(alpha = if (reached) 1f else 0.65f + proximity * 0.35f)
                val start = angle - 3.5f
                // A wider background-colored arc is drawn first to cut a gap in the scale under
                // the marker.
                ring(start, 7f, 252f, SportColors6.background, 12f)
                ring(start, 7f, 252f, markerColor, if (reached) 7f else 5f)
                // Upshift markers get one tick at the center; downshift markers get two ticks at
                // ±1.1°, so the two kinds differ by shape as well as color.
                val ticks = if (upshift) listOf(0f) else listOf(-1.1f, 1.1f)
                for (offset in ticks) {
                    val tickAngle = offset + angle
                    drawLine(SportColors6.background, polar(tickAngle, 244f), polar(tickAngle, 259f), 7f)
                    drawLine(markerColor, polar(tickAngle, 244f), polar(tickAngle, 259f), 3f)
                }
            }

            // Builds a closed annular sector: outer arc from startAngle to endAngle, a line
            // inward, then the inner arc back to startAngle.
            fun annularSector(
                startAngle: Float,
                endAngle: Float,
                outerRadius: Float,
                innerRadius: Float
            ): Path = Path().apply {
                val outerTopLeft = Offset(300f - outerRadius, 300f - outerRadius)
                val outerSize = Size(outerRadius * 2f, outerRadius * 2f)
                val innerTopLeft = Offset(300f - innerRadius, 300f - innerRadius)
                val innerSize = Size(innerRadius * 2f, innerRadius * 2f)
                moveTo(
                    300f + outerRadius * cos(Math.toRadians(startAngle.toDouble())).toFloat(),
                    300f + outerRadius * sin(Math.toRadians(startAngle.toDouble())).toFloat()
                )
                // forceMoveTo = false connects each arc to the current point, so the outline stays
                // one closed shape.
                arcTo(
                    rect = Rect(outerTopLeft, outerSize),
                    startAngleDegrees = startAngle,
                    sweepAngleDegrees = endAngle - startAngle,
                    forceMoveTo = false
                )
                lineTo(
                    300f + innerRadius * cos(Math.toRadians(endAngle.toDouble())).toFloat(),
                    300f + innerRadius * sin(Math.toRadians(endAngle.toDouble())).toFloat()
                )
                arcTo(
                    rect = Rect(innerTopLeft, innerSize),
                    startAngleDegrees = endAngle,
                    sweepAngleDegrees = startAngle - endAngle,
                    forceMoveTo = false
                )
                close()
            }

            // Fundo do setor das luzes de troca.
            drawPath(
                annularSector(239f, 301f, 276f, 260f),
                Color(0xFF050608)
            )

            // Bordas externa e interna do setor.
            ring(239f, 62f, 276f, Color(0xFF424851), 0.8f)
            // The sector spans 239°..301°, just around the 12 segments drawn at 240°..299°.
            ring(239f, 62f, 260f, Color(0xFF30363E), 0.8f)

            // Segmentos: cinza = apagado; verde, âmbar e vermelho quando acesos.
            for (i in 0 until lightCount) {
                // Each segment is 4° wide with a 1° gap, starting at 240°, so the row is centered
                // on the top of the dial.
                val angle = 240f + i * 5f
                // Segment i lights when progress reaches (i + 1)/12; progress 0.5 lights segments
                // 0..5, all green.
                val active = shiftLightProgress >= (i + 1f) / lightCount
                val color = when {
                    !active -> Color(0xFF20262D)
                    i < 6 -> SportColors6.green
                    i < 9 -> SportColors6.amber
                    else -> SportColors6.red
                }
                val segmentStart = angle
                val segmentEnd = angle + 4f
                val fullOuter = 274f
                val fullInner = 262f
                val glowOuter = 266f
                val glowInner = 262f
                // Full segment, then a darker inner band over part of its depth, then a thin
                // highlight near the outer edge.
                drawPath(annularSector(segmentStart, segmentEnd, fullOuter, fullInner), color)
                drawPath(
                    annularSector(segmentStart, segmentEnd, glowOuter, glowInner),
                    Color.Black.copy(alpha = if (active) 0.16f else 0.25f)
                )
                ring(
                    angle + 0.2f,
                    3.6f,
                    273f,
                    if (active) Color(0xFFEEFFF4).copy(alpha = 0.65f)
                    else Color(0xFF56616D).copy(alpha = 0.30f),
                    1f
                )
            }

            // ── Velocímetro limpo ──────────────────────────────────────────
            ring(140f, 260f, 242f, SportColors6.track, 13f)
            // The red zone runs from the redline angle to the end of the scale at 400°.
            ring(angleForRpm(config.redlineRpm), 400f - angleForRpm(config.redlineRpm), 242f, Color(0xFFA62524), 13f)
            if (rpmIsValid) {
                // Arco de progresso do RPM atual.
                val angle = angleForRpm(animatedRpm.value)
                // The thin progress arc runs from the scale start to the animated needle angle.
                ring(140f, angle - 140f, 242f, Color(0xFFE6E9EF), 4f)
            }
            // Rastro atrás do ponteiro, proporcional à velocidade do RPM.
            if (rpmIsValid && config.trailEnabled) {
                // Drawn after the progress arc and before the ticks and needle, so those stay on
                // top of the trail.
                drawRpmTrail(angleForRpm(animatedRpm.value), trailMotion.velocity, trailMotion.direction)
            }

            // Escala: 81 marcas, uma maior a cada 10.
            for (mark in 0..80) {
                // 80 steps of 3.25° cover exactly the 260° sweep from 140° to 400°.
                val angle = 140f + mark * 3.25f
                val major = mark % 10 == 0
                // With maxRpm 8000, mark 40 is 4000 rpm; marks at or past the redline are red.
                val value = config.maxRpm * mark / 80f
                val red = value >= config.redlineRpm
                val color = when {
                    red -> SportColors6.red
                    major -> SportColors6.text
                    else -> Color(0xFF747B85)
                }
                drawLine(
                    color = color,
                    start = polar(angle, 229f),
                    end = polar(angle, if (major) 208f else 221f),
                    strokeWidth = if (major) 3f else 1f
                )
                // Compact dials label only every second major tick: marks 0, 20, 40, 60 and 80.
                if (major && (!compact || mark % 20 == 0)) {
                    val labelPosition = polar(angle, 188f)
                    val labelValue = value / 1000f
                    // Whole thousands print as integers and others with one decimal; e.g. maxRpm
                    // 7500 gives mark 10 = 0.9375 → "0.9".
                    val labelText = if (labelValue % 1f == 0f) {
                        labelValue.roundToInt().toString()
                    } else {
                        String.format(Locale.US, "%.1f", labelValue)
                    }
                    drawText(
                        labelText,
                        labelPosition.x,
                        labelPosition.y + 9f,
                        maxOf(26f, baseTextSize),
                        bold = true
                    )
                }
            }

            // ── Metas de troca unificadas ───────────────────────────────────
            if (thresholdsAreConsistent) {
                // Downshift is drawn before upshift, so an overlapping upshift marker stays on
                // top.
                safeShiftDown?.let { drawMarker(animatedShiftDown.value, animatedRpm, SportColors6.cyan, false) }
                safeShiftUp?.let { drawMarker(animatedShiftUp.value, animatedRpm, SportColors6.amber, true) }
            }
            // The needle is a thin triangle from radius 152 to the tip at 235, with its base ±2°
            // wide.
            if (rpmIsValid) {
                val angle = angleForRpm(animatedRpm.value)
                triangle(
                    polar(angle - 2f, 152f), polar(angle, 235f), polar(angle + 2f, 152f),
                    SportColors6.red
                )
            }

            // ── Poço digital central do velocímetro ────────────────────────
            drawCircle(
                color = Color(0xFF32363E),
                radius = 148f,
                center = Offset(300f, 300f),
                style = Stroke(width = 1f)
            )
            // The header switches to a virtual-engine label when telemetry.rpmIsVirtual is set,
            // with a shorter word on compact dials.
            drawText(
                text = if (telemetry.rpmIsVirtual) {
                    if (compact) "VIRTUAL" else "VIRTUAL ENGINE"
                } else "ENGINE",
                x = 300f,
                y = 220f,
                size = baseTextSize,
                color = SportColors6.muted,
                bold = false,
                maxTextWidth = 230f
            )
            // The gear turns red while the advice is "SUBIR".
            drawText(
                text = gearText,
                x = 300f,
                y = 283f,
                size = 66f,
                color = if (advice == "SUBIR") SportColors6.red else SportColors6.text,
                bold = true,
                maxTextWidth = 170f
            )
            drawText(
                text = advice,
                x = 300f,
                y = if (compact) 321f else 309f,
                size = baseTextSize,
                color = SportColors6.muted,
                bold = false,
                maxTextWidth = 230f
            )

            // ── Velocidade e RPM ───────────────────────────────────────────
            drawText(speedText, 300f, 383f, 77f, bold = false, maxTextWidth = 235f)
            drawText("km/h", 300f, 414f, baseTextSize, SportColors6.muted, bold = false)
            drawText(
                text = rpmText,
                x = 300f,
                y = if (compact) 160f else 175f,
                size = baseTextSize,
                color = SportColors6.muted,
                bold = false,
                maxTextWidth = 220f
            )

            // ── Carga do motor e potência ─────────────────────────────────
            val powerNegative = telemetry.powerKw < 0f
            val powerValueColor = if (powerNegative) SportColors6.cyan else SportColors6.text
            // Compact dials stack load and power as two text lines; larger dials use two columns
            // with a divider and a load bar.
            if (compact) {
                drawText(
                    text = "ENGINE LOAD $loadText",
                    x = 300f, y = 458f,
                    size = baseTextSize,
                    bold = false,
                    maxTextWidth = 290f
                )
                drawText(
                    text = "$powerText kW",
                    x = 300f, y = 498f,
                    size = baseTextSize,
                    color = powerValueColor,
                    bold = false,
                    maxTextWidth = 270f
                )
            } else {
                drawLine(Color(0xFF353A43), Offset(185f, 445f), Offset(415f, 445f), strokeWidth = 1f)
                drawText(
                    text = loadText,
                    x = 214f, y = 477f,
                    size = 29f
                )
                drawText(
                    text = powerText,
                    x = 386f, y = 477f,
                    size = 29f,
                    color = powerValueColor,
                    bold = false
                )
                // Barra de carga do motor em 12 segmentos.
                drawText("ENGINE LOAD", 214f, 503f, baseTextSize, SportColors6.muted, bold = false, maxTextWidth = 135f)
                drawText("kW", 386f, 503f, baseTextSize, SportColors6.muted, bold = false)
                val segments = 12
                for (i in 0 until segments) {
                    // Segment i lights when (i + 1)/12 ≤ animated load; load 0.5 lights six
                    // segments, and invalid load lights none.
                    val active = loadIsValid && (i + 1f) / segments <= animatedLoad.value
                    drawRect(
                        color = if (active) SportColors6.red else Color(0xFF32363D),
                        topLeft = Offset(169f + i * 8f, 518f),
                        size = Size(5f, 6f)
                    )
                }
            }
            // Called inside the scale transform, so the chart uses the same 600-unit coordinates
            // as the rest of the dial.
            drawPowerHistory(
                samples = powerHistory.value,
                windowMillis = config.powerHistoryWindowMillis,
                compact = compact,
                baseTextSize = baseTextSize,
                paint = paint,
                typeface = regularTypeface
            )
        }
        // Restores the translate from the save above, leaving the canvas as it was received.
        drawContext.canvas.restore()
    }
}

/**
 * Draws the current audio waveform across the whole area, plus up to 12 older copies that drift
 * up, spread and fade. One effect emits copies when new audio arrives, a looping effect ticks the
 * clock and drops expired copies, and the Canvas redraws whenever the clock state changes.
 */
@Composable
fun SimpleDashboard6AudioBackground(
    audio: BranoRelAudioFrame?,
    mode: BranoRelDriveMode,
    rpm: Float,
    redline: Float,
    modifier: Modifier = Modifier,
    smokeEnabled: Boolean = true,
    smokeConfig: BranoRelAudioSmokeConfig = BranoRelAudioSmokeConfig(0.8f, 100L, opacityMultiplier = 1.3f)
) {
    // Estado do "rastro fumaça": a onda de áudio atual mais algumas versões
    // antigas, empurradas para cima e alastrando sutilmente a cada emissão.
    val smoke = remember { mutableStateOf(emptyList<AudioGhost6>()) }
    // Emission time in nanoseconds; 0 means nothing emitted yet, so the next frame emits
    // immediately.
    val lastEmission = remember { mutableStateOf(0L) }
    // Time the latest audio frame arrived; frameNanos is the ticker's clock, and reading both in
    // the Canvas triggers redraws.
    val lastFrameNanos = remember { mutableStateOf(0L) }
    val frameNanos = remember { mutableStateOf(0L) }
    // A emissão lê os parâmetros atuais dentro da corrotina; ela só reinicia
    // com áudio novo ou ao ligar/desligar a fumaça.
    val currentMode = rememberUpdatedState(mode)
    val currentRpm = rememberUpdatedState(rpm)
    val currentRedline = rememberUpdatedState(redline)
    val currentSmokeConfig = rememberUpdatedState(smokeConfig)

    // Restarts on each new audio frame and records its arrival, which keeps the ticker in its fast
    // mode for 500 ms.
    LaunchedEffect(audio) {
        lastFrameNanos.value = System.nanoTime()
    }

    LaunchedEffect(smokeEnabled) {
        // Disabling clears all copies and resets the emission time, so re-enabling emits on the
        // next frame.
        if (!smokeEnabled) {
            smoke.value = emptyList()
            lastEmission.value = 0L
        }
    }

    // Runs once per new audio frame or toggle; it either emits one copy or does nothing.
    LaunchedEffect(audio, smokeEnabled) {
        val now = System.nanoTime()
        val samples = audio?.samples ?: emptyList()
        // O pico do áudio, o RPM relativo à faixa vermelha e o modo de condução
        // definem a intensidade e o ritmo da fumaça.
        val peak = samples.maxOfOrNull { abs(it) }
        // Peaks at or below 0.005 count as silence and emit nothing.
        val hasAudio = (peak ?: 0f) > 0.005f
        val level = (peak ?: 0f).coerceIn(0f, 1f)
        // The redline is floored at 1 to avoid dividing by zero; RPM at 55% of the redline gives
        // smoothStep 0.5 and fade 0.5 × 0.72 + 0.28 = 0.64.
        val rpmNorm = (currentRpm.value / currentRedline.value.coerceAtLeast(1f))
            .coerceIn(0f, 1f)
        val fade = smoothStep(0.15f, 0.95f, rpmNorm) * 0.72f + 0.28f
        val modeScale = when (currentMode.value) {
            BranoRelDriveMode.SPORT -> 1.00f
            BranoRelDriveMode.NORMAL -> 0.70f
            BranoRelDriveMode.ECO -> 0.45f
        }
        // Intensity combines the audio peak, RPM fade and mode; e.g. peak 0.8, fade 0.64 in NORMAL
        // gives 0.8 × 0.64 × 0.7 ≈ 0.36.
        val sensitivity = (level * fade * modeScale).coerceIn(0f, 1f)
        // Ritmo visual: quanto maior a rotação, mais curto o intervalo entre
        // emissões.
        val configBase = currentSmokeConfig.value
        // Positional copy replaces the first six constructor fields with values derived from fade
        // and sensitivity; any later fields keep the caller's config. The second value is the
        // interval: 140 − 50 × 0.64 = 108 ms, never under 90 ms.
        val config = configBase.copy(
            1.4f + 0.6f * fade,
            (140f - 50f * fade).roundToInt().toLong().coerceAtLeast(90L),
            0.12f + 0.18f * fade,
            0.04f + 0.10f * fade,
            1.2f + 1.0f * sensitivity,
            1f + 2.8f * sensitivity
        )

        // The interval is in milliseconds and converted to nanoseconds to compare with
        // System.nanoTime.
        if (smokeEnabled && samples.size >= 2 && hasAudio && sensitivity > 0.01f &&
            (lastEmission.value == 0L ||
                now - lastEmission.value >= config.emissionIntervalMillis * 1_000_000L)
        ) {
            // Copies are stored in normalized 0..1 coordinates; amplitude is a fraction of the
            // height, scaled per mode.
            val amplitude = simpleDashboard6AudioGain(currentMode.value) * 0.14f
            val count = samples.size.coerceAtMost(64)
            // At most 64 points are kept per copy; with 256 samples, point 10 reads sample 10 ×
            // 256 / 64 = 40 at x = 10/63.
            val points = List(count) { point ->
                val fraction = point / (count - 1).toFloat()
                val sampleIndex = ((point.toLong() * samples.size) / count).toInt()
                val value = samples[sampleIndex] * amplitude
                // y = 0.6 − value puts the copy's baseline at 60% of the height, matching the live
                // wave's base.
                Offset(fraction, 0.6f - value)
            }
            // takeLast(12) caps the list, dropping the oldest copy when a thirteenth arrives.
            smoke.value = (smoke.value + AudioGhost6(points, simpleDashboard6AudioInk(currentMode.value), now, config)).takeLast(12)
            lastEmission.value = now
        }
    }

    // Runs for as long as the composable stays in the composition.
    LaunchedEffect(Unit) {
        // Relógio lento (50 ms) enquanto não há onda recente nem fumaça; com
        // atividade, avança a cada 33 ms e descarta fumaça expirada.
        while (true) {
            val now = System.nanoTime()
            // The loop counts as active while copies exist or the last audio frame is under 500 ms
            // old.
            val active = smoke.value.isNotEmpty() ||
                (lastFrameNanos.value != 0L && now - lastFrameNanos.value < 500_000_000L)
            if (!active) {
                delay(50L)
                continue
            }
            delay(33L)
            val tick = System.nanoTime()
            // Writing the clock state makes the Canvas redraw with a new time, which animates the
            // copies.
            frameNanos.value = tick
            // Copies older than their own configured lifetime are removed; the list is rewritten
            // only when something expired, avoiding needless state changes.
            val alive = smoke.value.filter { ghost ->
                ((tick - ghost.bornNanos) / 1_000_000_000f) < ghost.config.lifetimeSeconds
            }
            if (alive.size != smoke.value.size) {
                smoke.value = alive
            }
        }
    }

    Canvas(modifier) {
        // The later of the two clocks is used, so a fresh audio frame advances time even between
        // ticks.
        val now = maxOf(frameNanos.value, lastFrameNanos.value)
        val ink = simpleDashboard6AudioInk(mode)
        val base = size.height * 0.6f
        val amplitude = size.height * 0.14f

        // Todas as camadas ficam recortadas à área do próprio Canvas.
        drawContext.canvas.save()
        // Rising and spreading copies can leave the bounds; the clip keeps them inside this
        // Canvas.
        drawContext.transform.clipRect(0f, 0f, size.width, size.height, ClipOp.Intersect)

        // RASTRO FUMAÇA: versões antigas sobem, alastram e desbotam ao longo
        // da vida configurada.
        if (smokeEnabled) smoke.value.forEach { ghost ->
            val elapsed = ((now - ghost.bornNanos) / 1_000_000_000f).coerceAtLeast(0f)
            val config = ghost.config
            // life goes from 0 to 1 over the copy's lifetime; the first 80 ms fade in so a new
            // copy doesn't pop in.
            val life = (elapsed / config.lifetimeSeconds).coerceIn(0f, 1f)
            val fadeIn = (elapsed / 0.08f).coerceIn(0f, 1f)
            val alpha = (1f - life).pow(config.fadeExponent) *
                fadeIn * config.opacityMultiplier
            if (alpha <= 0f) return@forEach
            // Spread scales each copy around (0.5, 0.6), the wave's center line, while rise moves
            // it up and slightly left; with risePerSecond 0.1, after 0.5 s it sits 5% of the
            // height higher.
            val spread = 1f + config.expansionPerSecond * elapsed
            val rise = elapsed * config.risePerSecond
            val path = Path()
            ghost.points.forEachIndexed { index, point ->
                val x = ((point.x - 0.5f) * spread + 0.5f - rise * 0.15f) * size.width
                val y = ((point.y - 0.6f) * spread + 0.6f - rise) * size.height
                if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            // Copies thicken up to 70% as they age.
            val width = (1.0f + life * 0.7f) * config.widthMultiplier
            // Corpo da fumaça em três traços: halo largo e tênue, fita
            // intermediária e miolo estreito e mais opaco.
            strokeWave(path, ghost.ink, alpha * 0.012f, width * 18f)
            strokeWave(path, ghost.ink, alpha * 0.023f, width * 10f)
            strokeWave(path, ghost.ink, alpha * 0.04f, width * 4f)
        }

        val samples = audio?.samples ?: emptyList()
        val path = Path()
        // With fewer than two samples a flat line is drawn at the base, so the wave never
        // disappears.
        if (samples.size >= 2) {
            // Escala fixa, não normalizada por pico: a amplitude acompanha o volume real.
            samples.forEachIndexed { index, value ->
                val x = index / (samples.size - 1).toFloat() * size.width
                // Positive samples move the line up, since y grows downward.
                val y = base - value * amplitude
                if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
        } else {
            path.moveTo(0f, base)
            path.lineTo(size.width, base)
        }
        val hasAudio = (samples.maxOfOrNull { value -> abs(value) } ?: 0f) > 0.005f
        // Onda atual: forte com áudio presente, tênue em silêncio.
        val originalAlpha = if (hasAudio) 0.95f else 0.15f
        // The live wave is drawn last, over the smoke, at a fixed width.
        strokeWave(path, ink, originalAlpha, 1.2f)
        // Pairs with the save before the clip, removing it for later drawing.
        drawContext.canvas.restore()
    }
}

// Cor da onda: quente em SPORT, azul nos demais modos.
private fun simpleDashboard6AudioInk(mode: BranoRelDriveMode): Color =
    Color(if (mode == BranoRelDriveMode.SPORT) 0xFFFF392E else 0xFF419EFF)

/**
 * Per-mode amplitude scale, applied only to the smoke copies.
 */
private fun simpleDashboard6AudioGain(mode: BranoRelDriveMode): Float = when (mode) {
    BranoRelDriveMode.SPORT -> 1.00f
    BranoRelDriveMode.NORMAL -> 0.72f
    BranoRelDriveMode.ECO -> 0.50f
}

/**
 * Width is given in dp and multiplied by density; alpha is clamped, because callers compute values
 * that can exceed 1.
 */
private fun DrawScope.strokeWave(path: Path, color: Color, alpha: Float, width: Float) {
    drawPath(
        path,
        color.copy(alpha = alpha.coerceIn(0f, 1f)),
        style = Stroke(
            width = width * density,
            join = StrokeJoin.Round
        )
    )
}

// SmoothStep clássico para o ganho seguir o regime sem degrau brusco.
private fun smoothStep(edge0: Float, edge1: Float, value: Float): Float {
    // Callers must pass distinct edges; here 0.15 and 0.95. Output is 0 below edge0, 1 above
    // edge1, and eases between with zero slope at both ends.
    val x = ((value - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
    return x * x * (3f - 2f * x)
}

/**
 * Maps yMin to bottom and yMax to top; e.g. yMin −12, yMax 52 and kw 20 land halfway. yMax must
 * exceed yMin, which the chart margin ensures.
 */
private fun powerY(bottom: Float, yMin: Double, yMax: Double, top: Float, kw: Float): Float =
    (bottom - ((kw - yMin) / (yMax - yMin)) * (bottom - top)).toFloat()

// Curva em waveform da potência crua do sinal BranoRel, a partir dos valores e
// instantes amostrados.
private fun DrawScope.drawPowerHistory(
    samples: List<PowerSample6>,
    windowMillis: Long,
    compact: Boolean,
    baseTextSize: Float,
    paint: Paint,
    typeface: Typeface
) {
    // Chart rectangle in the dial's 600-unit space, placed differently in the compact layout.
    val chartLeft = if (compact) 240f else 334f
    val chartRight = if (compact) 393f else 424f
    val chartTop = if (compact) 516f else 512f
    val chartBottom = if (compact) 563f else 551f
    val playableSamples = samples.filter { !it.kw.isInfinite() && !it.kw.isNaN() }
    // With no finite sample, a dash is drawn instead; textAlign is set because the shared Paint
    // may have been left changed.
    if (playableSamples.isEmpty()) {
        paint.color = SportColors6.muted.toArgb()
        paint.typeface = typeface
        paint.textSize = baseTextSize
        paint.textAlign = Paint.Align.CENTER
        drawContext.canvas.nativeCanvas.drawText("—", (chartLeft + chartRight) / 2f, (chartTop + chartBottom) / 2f, paint)
        return
    }
    // Escala adaptativa que sempre inclui o zero, com margem de 10 % da
    // faixa (mínimo de 2 kW) acima e abaixo.
    val rawMin = playableSamples.minOf { it.kw.toDouble() }
    val rawMax = playableSamples.maxOf { it.kw.toDouble() }
    // The range always includes 0 so the zero line lies inside the chart.
    val low = minOf(0.0, rawMin)
    val high = maxOf(0.0, rawMax)
    // Samples −5..40 give margin 4.5 and a scale −9.5..44.5; samples 10..12 give low 0, high 12,
    // margin 2 and a scale −2..14.
    val margin = maxOf(2.0, (high - low) * 0.10)
    val yMin = low - margin
    val yMax = high + margin

    // The time axis ends at the newest sample's time, valid or not, and spans windowMillis back
    // from it.
    val newest = samples.last().timeMillis
    val windowStart = newest - windowMillis
    val y0 = powerY(chartBottom, yMin, yMax, chartTop, 0f)

    // Trechos contínuos: amostras inválidas ou lacunas acima de 500 ms
    // iniciam um novo trecho.
    val runs = mutableListOf<MutableList<PowerSample6>>()
    // Cleared by a non-finite sample, so the next finite sample starts a new run.
    var previousPlayable: PowerSample6? = null
    for (sample in samples) {
        if (sample.kw.isInfinite() || sample.kw.isNaN()) {
            previousPlayable = null
            continue
        }
        val last = previousPlayable
        // A gap over 500 ms also starts a new run, so the line isn't drawn across missing data.
        if (last == null || sample.timeMillis - last.timeMillis > 500L) {
            runs.add(mutableListOf())
        }
        runs.last() += sample
        previousPlayable = sample
    }

    for (run in runs) {
        val linePath = Path()
        val fillPath = Path()
        val points = run.map {
            powerPoint(
                chartLeft, windowStart, windowMillis, chartRight,
                chartBottom, yMin, yMax, chartTop, it
            )
        }
        points.forEachIndexed { index, point ->
            if (index == 0) linePath.moveTo(point.x, point.y) else linePath.lineTo(point.x, point.y)
        }
        // The fill drops from the first point to the zero line, follows the curve, and returns to
        // zero, giving an area bounded by the axis.
        fillPath.moveTo(points.first().x, y0)
        points.forEach { fillPath.lineTo(it.x, it.y) }
        fillPath.lineTo(points.last().x, y0)
        fillPath.close()

        // Acima do zero na cor do texto; abaixo (potência negativa) em ciano.
        drawContext.canvas.save()
        // The same paths are drawn twice under complementary clips: above zero in the text color,
        // below zero in cyan.
        drawContext.transform.clipRect(chartLeft, chartTop, chartRight, y0, ClipOp.Intersect)
        drawPowerRun(fillPath, linePath, SportColors6.text)
        drawContext.canvas.restore()
        drawContext.canvas.save()
        drawContext.transform.clipRect(chartLeft, y0, chartRight, chartBottom, ClipOp.Intersect)
        drawPowerRun(fillPath, linePath, SportColors6.cyan)
        drawContext.canvas.restore()
    }

    drawLine(Color(0xFF646E7B), Offset(chartLeft, chartTop), Offset(chartLeft, chartBottom), 0.8f)
    drawLine(Color(0xFF646E7B), Offset(chartLeft, y0), Offset(chartRight, y0), 0.8f)
    paint.typeface = typeface
    paint.color = SportColors6.muted.toArgb()
    // Rótulos do eixo alinhados à direita, à esquerda do gráfico.
    paint.textAlign = Paint.Align.RIGHT
    // The top label sits just below chartTop and the bottom label on chartBottom.
    drawPowerLabel(paint, baseTextSize, compact, chartLeft, yMax, chartTop + baseTextSize * 0.65f)
    drawPowerLabel(paint, baseTextSize, compact, chartLeft, yMin, chartBottom)
    // The zero label is shown only on full-size dials with more than a text height of room on both
    // sides of the zero line.
    if (!compact && y0 - chartTop > baseTextSize + 2f && chartBottom - y0 > baseTextSize + 2f) {
        drawPowerLabel(paint, baseTextSize, compact, chartLeft, 0.0, y0 + 4f)
    }
    // Restores center alignment, which the dial's text helper relies on when it next uses the
    // shared Paint.
    paint.textAlign = Paint.Align.CENTER

    // Ponto na amostra mais recente.
    val newestSample = samples.last()
    // The newest-sample dot is drawn only when that sample is finite, colored cyan for negative
    // power.
    if (!newestSample.kw.isInfinite() && !newestSample.kw.isNaN()) {
        drawCircle(
            color = if (newestSample.kw < 0f) SportColors6.cyan else SportColors6.text,
            radius = 2f,
            center = powerPoint(
                chartLeft, windowStart, windowMillis, chartRight,
                chartBottom, yMin, yMax, chartTop, newestSample
            )
        )
    }
}

private fun powerPoint(
    chartLeft: Float,
    windowStart: Long,
    windowMillis: Long,
    chartRight: Float,
    chartBottom: Float,
    yMin: Double,
    yMax: Double,
    chartTop: Float,
    sample: PowerSample6
): Offset {
    // Position along the window; e.g. a 10000 ms window ending at 20000 puts a sample at 15000
    // halfway across, and older samples are pinned to the left edge.
    val x = ((sample.timeMillis - windowStart).toDouble() / windowMillis)
        .toFloat().coerceIn(0f, 1f) * (chartRight - chartLeft) + chartLeft
    return Offset(x, powerY(chartBottom, yMin, yMax, chartTop, sample.kw))
}

private fun DrawScope.drawPowerRun(fillPath: Path, linePath: Path, color: Color) {
    // A faint fill under a 1.8-unit line in the same color.
    drawPath(fillPath, color.copy(alpha = 0.09f))
    drawPath(linePath, color, style = Stroke(1.8f))
}

private fun DrawScope.drawPowerLabel(
    paint: Paint,
    baseTextSize: Float,
    compact: Boolean,
    labelAnchor: Float,
    power: Double,
    y: Float
) {
    // Reduz a fonte quando o rótulo não cabe na largura disponível.
    val label = String.format(Locale.US, "%.0f", power)
    // Always starts from the base size, since the shared Paint may hold a size shrunk by an
    // earlier label.
    paint.textSize = baseTextSize
    val maxWidth = if (compact) 72f else 47f
    // Shrinks to fit; a label measuring 60 against a 47 limit is drawn at 47/60 of the size.
    if (paint.measureText(label) > maxWidth) paint.textSize *= maxWidth / paint.measureText(label)
    // Right-aligned 7 units left of the chart's left edge.
    drawContext.canvas.nativeCanvas.drawText(label, labelAnchor - 7f, y, paint)
}

/*
 * Groups a fixed palette of Compose colors, visible only within this file because the object is
 * private.
 */
private object SportColors6 {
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
private class RpmTrailMotion6 {
    var velocity by mutableStateOf(0f)
    var direction by mutableStateOf(1f)
    /**
     * Plain fields: writes here never trigger recomposition, unlike velocity and direction.
     */
    var lastRpm = 0f
    var lastSampleNanos = 0L
}

/*
 * Pairs a Long time value with a Float reading; being a data class, samples compare by value.
 */
private data class PowerSample6(val timeMillis: Long, val kw: Float)

/**
 * Same shape as AudioGhost5: points, ink color, nanosecond birth time and smoke configuration.
 */
private data class AudioGhost6(
    val points: List<Offset>,
    val ink: Color,
    val bornNanos: Long,
    val config: BranoRelAudioSmokeConfig
)
