/*
 * Draws an EV sound dashboard in Compose: a full-screen audio waveform backdrop, a hand-painted
 * tachometer dial centred over it, and a button for the legacy panels. The dial composable checks
 * raw telemetry, builds the labels, the shift recommendation and an accessibility description, and
 * hands everything to drawDial. It keeps two remembered pieces of state that LaunchedEffects
 * update: a rolling power history and the needle-trail motion. drawDial lays the dial out in a
 * fixed 600-unit square scaled to the Canvas, and its helpers share one Paint, setting its size,
 * colour, typeface and alignment before each use. The backdrop keeps recent waveform frames and a
 * clock that fades them after each new frame.
 */
package com.branorel.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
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
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Stacks the audio backdrop under the dial inside one centred Box, then places the legacy button
 * at the bottom centre of the outer box.
 */
@Composable
fun SimpleDashboard4(
    telemetry: BranoRelTelemetry,
    modifier: Modifier = Modifier,
    config: BranoRelDialConfig = BranoRelDialConfig(),
    mode: BranoRelDriveMode = BranoRelDriveMode.SPORT,
    audio: BranoRelAudioFrame? = null,
    audioSmokeEnabled: Boolean = true,
    onOpenLegacy: () -> Unit = {},
) {
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(SportColors4.background),
    ) {
        // Throws IllegalArgumentException when either dimension is unbounded, because maxWidth or
        // maxHeight would then be infinite and the dial size could not be computed.
        require(constraints.hasBoundedWidth && constraints.hasBoundedHeight) {
            "BranoRelSportDashboard requer largura e altura limitadas."
        }

        // O diâmetro é limitado por metade da largura e pela altura.
        val dialSize = minOf(maxWidth * 0.5f, maxHeight)

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Fills the whole area behind the dial; smokeEnabled decides whether earlier waveform
            // frames are kept and drawn as fading trails.
            BranoRelAudioBackground(
                audio = audio,
                mode = mode,
                modifier = Modifier.fillMaxSize(),
                smokeEnabled = audioSmokeEnabled,
            )
            // The dial is square: on a 1000×400 dp area, dialSize is min(500, 400) = 400 dp.
            SimpleDashboard4Dial(
                telemetry = telemetry,
                modifier = Modifier.size(dialSize),
                config = config,
            )
        }

        // Declared after the centred Box, so it is drawn on top of the dial and the backdrop.
        Button(
            onClick = onOpenLegacy,
            modifier = Modifier.align(Alignment.BottomCenter),
        ) {
            Text("Painéis legados")
        }
    }
}

/**
 * Tacômetro desenhado à mão no Canvas, com velocidade, carga, potência, histórico de potência e
 * metas de troca de marcha.
 */
@Composable
fun SimpleDashboard4Dial(
    telemetry: BranoRelTelemetry,
    modifier: Modifier = Modifier,
    config: BranoRelDialConfig = BranoRelDialConfig(),
) {
    // Non-finite speed and power become null and later show as a dash; they are not clamped here.
    val speedKmh = telemetry.speedKmh.takeIf { !it.isNaN() && !it.isInfinite() }
    // RPM counts as valid only when finite and non-negative. An invalid reading hides the needle,
    // progress arc, trail and shift light, and the needle target becomes zero.
    val rpmValid = telemetry.rpm.takeIf { !it.isNaN() && !it.isInfinite() && it >= 0f } != null
    val rpm = if (rpmValid) telemetry.rpm.coerceIn(0f, config.maxRpm) else 0f
    val hasLoad = telemetry.engineLoad.takeIf { !it.isNaN() && !it.isInfinite() } != null
    // Load is clamped to 0..1 for the bar and the percentage, while hasLoad records whether a
    // finite value arrived at all, so a missing load shows a dash rather than 0%.
    val load = if (hasLoad) telemetry.engineLoad.coerceIn(0f, 1f) else 0f
    val powerKw = telemetry.powerKw.takeIf { !it.isNaN() && !it.isInfinite() }
    // Metas de troca só valem quando finitas, positivas e dentro da escala do mostrador.
    val shiftUpValue = telemetry.shiftUpRpm
        .takeIf { value -> value != null && !value.isNaN() && !value.isInfinite() && value > 0f && value <= config.maxRpm }
    val shiftDownValue = telemetry.shiftDownRpm
        .takeIf { value -> value != null && !value.isNaN() && !value.isInfinite() && value > 0f && value <= config.maxRpm }
    // Metas contraditórias (redução acima ou igual à subida) desativam a recomendação.
    val shiftTargetsOrdered = shiftUpValue == null ||
        shiftDownValue == null ||
        shiftDownValue < shiftUpValue
    // A indicação usa o RPM bruto, não a agulha animada.
    val recommendedAction = when {
        // Example with shift up 6000 and shift down 2500: a raw RPM of 6100 gives SUBIR, 2000
        // gives REDUZIR and 4000 falls through to GEAR. Because the targets must be ordered, the
        // two middle branches can never both match.
        !rpmValid || !config.showShiftAdvice || !shiftTargetsOrdered -> "GEAR"
        shiftUpValue != null && telemetry.rpm >= shiftUpValue -> "SUBIR"
        shiftDownValue != null && telemetry.rpm <= shiftDownValue -> "REDUZIR"
        else -> "GEAR"
    }
    // The needle eases toward the clamped RPM over config.animationMillis. Arcs, markers and the
    // shift light all use this animated value, while the RPM text uses the raw reading.
    val animatedRpm by animateFloatAsState(
        targetValue = rpm,
        animationSpec = tween(durationMillis = config.animationMillis),
        label = "rpm",
    )
    // Survives recomposition and stays sorted by time, holding at most one sample per 100 ms
    // bucket.
    var powerHistory by remember { mutableStateOf<List<PowerSample4>>(emptyList()) }
    // Runs once for each new sample time, power value or window length. A sample older than the
    // newest stored one is ignored, which keeps the list in time order.
    LaunchedEffect(
        telemetry.sampleTimeMillis,
        telemetry.powerKw,
        config.powerHistoryWindowMillis,
    ) {
        val now = telemetry.sampleTimeMillis
        if (powerHistory.isEmpty() || now >= powerHistory.last().timeMillis) {
            // Drops samples older than the window that ends at the new sample time.
            val recent = powerHistory.filter {
                it.timeMillis >= now - config.powerHistoryWindowMillis
            }
            val sample = PowerSample4(now, telemetry.powerKw)
            // Samples in the same 100 ms bucket replace each other. For example, stored 1234 ms
            // and new 1299 ms both fall in bucket 12, so the old one is swapped out and the list
            // grows by at most ten samples per second.
            powerHistory = if (recent.isNotEmpty() && recent.last().timeMillis / 100L == now / 100L) {
                recent.dropLast(1) + sample
            } else {
                recent + sample
            }
        }
    }
    // Carries the smoothed needle speed in RPM per second, its last sign, and the previous
    // animated RPM and timestamp between effect runs, so each run can differentiate the animated
    // value.
    val trailMotion = remember { RpmTrailMotion4() }
    // Keyed on the animated RPM, so Compose cancels and restarts this coroutine on every animation
    // step. The decay loop below only runs to completion once the needle stops moving.
    LaunchedEffect(animatedRpm, rpmValid, config.trailEnabled, config.animationMillis) {
        val now = System.nanoTime()
        val deltaSeconds = (now - trailMotion.lastSampleNanos) / 1_000_000_000f
        // Velocity is reset instead of updated on the first run (no previous timestamp), after a
        // gap longer than 0.25 s, when the trail or animation is off, or when RPM is invalid. This
        // way a stale sample never produces a spike.
        if (rpmValid && config.trailEnabled && config.animationMillis != 0 &&
            trailMotion.lastSampleNanos != 0L && deltaSeconds <= 0.25f
        ) {
            // A 1 ms floor keeps the division finite when two updates share a timestamp.
            val clampedDelta = deltaSeconds.coerceAtLeast(0.001f)
            val instantSpeed = (animatedRpm - trailMotion.lastRpm) / clampedDelta
            // Direction only flips when the speed exceeds 1 RPM/s, so jitter around a resting
            // needle does not turn the trail around.
            if (abs(instantSpeed) > 1f) trailMotion.direction = if (instantSpeed >= 0f) 1f else -1f
            // Exponential smoothing with a 90 ms time constant: a 16 ms step gives 1 − e^(−0.178)
            // ≈ 0.16, moving the stored velocity about 16% toward the measured speed.
            val smoothing = 1f - exp(-clampedDelta / 0.09f)
            trailMotion.velocity += (instantSpeed - trailMotion.velocity) * smoothing
        } else {
            trailMotion.velocity = 0f
        }
        trailMotion.lastRpm = animatedRpm
        trailMotion.lastSampleNanos = now

        // Depois da última amostra, a velocidade do rastro decai a cada quadro até parar.
        if (abs(trailMotion.velocity) >= 5f) {
            // The first awaited frame sets the reference, so each elapsed interval is measured
            // between real frames. With the same 90 ms constant, 1000 RPM/s drops under the 5
            // RPM/s cutoff after about ln(200) × 0.09 ≈ 0.48 s.
            var previous = withFrameNanos { it }
            while (kotlin.math.abs(trailMotion.velocity) >= 5f) {
                val frame = withFrameNanos { it }
                val elapsed = ((frame - previous) / 1_000_000_000f).coerceAtLeast(0f)
                trailMotion.velocity *= exp(-elapsed / 0.09f)
                previous = frame
            }
            // The remainder below the cutoff is zeroed, so the trail settles at its minimum
            // length.
            trailMotion.velocity = 0f
        } else {
            trailMotion.velocity = 0f
        }
    }

    val animatedTransitionLoad by animateFloatAsState(
        targetValue = load,
        animationSpec = tween(durationMillis = config.animationMillis),
        label = "load",
    )
    // A missing target animates toward zero. Markers are only drawn when the unanimated value is
    // non-null, so that zero is never shown.
    val animatedShiftUp by animateFloatAsState(
        targetValue = shiftUpValue ?: 0f,
        animationSpec = tween(config.animationMillis),
        label = "shiftUp",
    )
    val animatedShiftDown by animateFloatAsState(
        targetValue = shiftDownValue ?: 0f,
        animationSpec = tween(config.animationMillis),
        label = "shiftDown",
    )
    // Fontes condensadas: regular para legendas e negrito itálico para os destaques.
    val textPaint = remember {
        // Shared by every text helper, each of which sets colour, typeface and size before
        // drawing. drawDialText relies on the CENTER alignment set here.
        Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    }
    val lightFont = remember { Typeface.create("sans-serif-condensed", Typeface.NORMAL) }
    val heavyFont = remember { Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC) }
    // A negative speed is shown as 0, and a non-finite speed gives the dash.
    val kmhRounded = (speedKmh?.takeIf { !it.isNaN() && !it.isInfinite() })
        ?.let { kotlin.math.max(it, 0f).roundToInt() }
    val speed = kmhRounded?.toString() ?: "—"
    val powerKwRounded = powerKw?.takeIf { !it.isNaN() && !it.isInfinite() }?.roundToInt()
    // Positive power gets an explicit plus sign: 42.4 kW becomes "+42", while −12.6 becomes "-13".
    val power = powerKwRounded?.let { if (it > 0) "+$it" else it.toString() } ?: "—"
    val loadText = if (hasLoad) "${(load * 100).roundToInt()}%" else "—"
    val rpmText = rpmPointsText(rpmValid, telemetry.rpm)
    // Only the first three characters of the gear are shown, and an empty or blank gear becomes a
    // dash.
    val gearId = telemetry.gear.take(3).ifBlank { "—" }
    // The spoken summary reuses the strings the dial draws, plus the raw shift targets and the
    // recommendation.
    val description = buildString {
        append("Velocidade ").append(speed).append(" km/h; ")
        append(rpmText)
        append("; marcha ").append(gearId).append("; ")
        append("engine load ")
        append(loadText)
        append("; potência ").append(power).append(" kW; ")
        append("subir em ").append(shiftUpValue ?: "indisponível").append("; ")
        append("reduzir em ").append(shiftDownValue ?: "indisponível").append("; ")
        append(recommendedAction)
    }

    // The description is attached to the Canvas because text drawn on it is not exposed to
    // accessibility services.
    Canvas(
        modifier = modifier.semantics {
            contentDescription = description
        },
    ) {
        drawDial(
            config = config,
            rpmValid = rpmValid,
            shiftUpValue = shiftUpValue,
            shiftDownValue = shiftDownValue,
            shiftTargetsOrdered = shiftTargetsOrdered,
            trailMotion = trailMotion,
            animatedRpm = animatedRpm,
            animatedTransitionLoad = animatedTransitionLoad,
            animatedShiftUp = animatedShiftUp,
            animatedShiftDown = animatedShiftDown,
            recommendedAction = recommendedAction,
            rpmLabel = rpmText,
            speedLabel = speed,
            powerLabel = power,
            loadLabel = loadText,
            gearLabel = gearId,
            powerHistory = powerHistory,
            textPaint = textPaint,
            heavyFont = heavyFont,
            lightFont = lightFont,
            telemetry = telemetry,
            hasLoad = hasLoad,
        )
    }
}

/**
 * Paints the dial back to front: bezel, face, shift LEDs, track, redline, progress, trail, ticks
 * and numbers, shift markers, needle, centre texts, load and power readouts, then the power chart.
 * Later calls cover earlier ones, so this order sets the layering.
 */
private fun DrawScope.drawDial(
    config: BranoRelDialConfig,
    rpmValid: Boolean,
    shiftUpValue: Float?,
    shiftDownValue: Float?,
    shiftTargetsOrdered: Boolean,
    trailMotion: RpmTrailMotion4,
    animatedRpm: Float,
    animatedTransitionLoad: Float,
    animatedShiftUp: Float,
    animatedShiftDown: Float,
    recommendedAction: String,
    rpmLabel: String,
    speedLabel: String,
    powerLabel: String,
    loadLabel: String,
    gearLabel: String,
    powerHistory: List<PowerSample4>,
    textPaint: Paint,
    heavyFont: Typeface,
    lightFont: Typeface,
    telemetry: BranoRelTelemetry,
    hasLoad: Boolean,
) {
    val diameter = min(size.width, size.height)
    // A Canvas with no area draws nothing, which also avoids scaling by zero below.
    if (diameter <= 0f) return

    // O mostrador é desenhado nas coordenadas de um layout de referência de 600px e escalado.
    val contentScale = diameter / 600f
    // Abaixo de 290dp de diâmetro o painel usa o layout compacto.
    val compact = diameter / density < 290f
    // Legendas com ao menos 11sp na tela, convertidos para as coordenadas do mostrador.
    val labelScale = kotlin.math.max(
        14f,
        (11f * density) * fontScale / contentScale,
    )
    // Label size example at density 2 and font scale 1: a 600 px dial has contentScale 1 and
    // labelScale 22 units (11 sp). A 300 px dial is 150 dp, so compact, and gets contentScale 0.5
    // and labelScale 44, keeping labels the same size on screen.
    val drawingTransform = drawContext.canvas
    // Centres the square of side diameter inside the Canvas; a 500×300 px Canvas gets offsetX 100
    // and offsetY 0.
    val offsetX = (size.width - diameter) / 2f
    val offsetY = (size.height - diameter) / 2f
    // The translation sits between save and restore on the underlying canvas, so it covers
    // everything in the scale block and is undone at the end.
    drawingTransform.save()
    drawingTransform.translate(offsetX, offsetY)
    scale(
        scaleX = contentScale,
        scaleY = contentScale,
        pivot = Offset.Zero,
    ) {
        // All coordinates below are reference units around (300, 300), the same centre that ring,
        // polar and annularSector assume.
        val center = Offset(300f, 300f)
        // Maps RPM onto a 260° sweep starting at 140°, measured clockwise from the positive x axis
        // as Canvas arcs are. 0 RPM sits at the lower left and maxRpm at 400°, the lower right.
        // With maxRpm 8000, a reading of 4000 lands at 270°, straight up.
        fun angle(value: Float): Float = 140f + value.coerceIn(0f, config.maxRpm) / config.maxRpm * 260f

        drawCircle(
            brush = Brush.verticalGradient(
                colors = listOf(
                    Color(0xFF646A73),
                    Color(0xFF181B20),
                    Color(0xFF40444B),
                ),
                endY = 600f,
            ),
            radius = 288.5f,
            center = center,
            style = Stroke(width = 5f),
        )
        // The face alpha comes from config.dialOpacity, letting the audio backdrop show through.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Color(0xFF21252C), Color(0xFF0A0B0D)),
                center = center,
                radius = 286f,
            ),
            radius = 286f,
            center = center,
            alpha = config.dialOpacity,
        )
        drawCircle(
            color = Color(0xFF33363D),
            radius = 277f,
            center = center,
            style = Stroke(width = 1f),
        )

        // Luz de troca: acende conforme a agulha entra na janela que antecede a meta de subida.
        val shiftLight = if (rpmValid && shiftUpValue != null && shiftTargetsOrdered) {
            // The window is capped at the target, so the ramp never starts below 0 RPM. Example: a
            // target of 6000 with a 1500 RPM window ramps from 4500, and at 5250 the light is 0.5.
            val window = min(config.shiftLightWindowRpm, shiftUpValue)
            ((animatedRpm - (shiftUpValue - window)) / window).coerceIn(0f, 1f)
        } else {
            0f
        }

        // Dark band behind the LEDs from 239° to 301°, between radii 260 and 276, framed by two
        // thin rings.
        drawPath(annularSector(239f, 301f, 276f, 260f), Color(0xFF050608))
        ring(239f, 62f, 276f, Color(0xFF424851), 0.8f)
        ring(239f, 62f, 260f, Color(0xFF30363E), 0.8f)
        // Doze LEDs: seis verdes, três âmbar e três vermelhos.
        for (index in 0 until 12) {
            // LED i lights once the ramp reaches (i+1)/12, so 0.5 lights the first six (all green)
            // and 1 lights all twelve.
            val lit = shiftLight >= (index + 1) / 12f
            val ledColor = when {
                index < 6 -> SportColors4.green
                index < 9 -> SportColors4.amber
                else -> SportColors4.red
            }
            // Each LED spans 4° with a 1° gap, so the twelve cover 240° to 299°, around the top of
            // the dial.
            val ledStart = 240f + index * 5f
            val ledEnd = ledStart + 4f
            drawPath(annularSector(ledStart, ledEnd, 274f, 262f), if (lit) ledColor else Color(0xFF20262D))
            // Darkens the inner part of each LED for depth, less when it is lit.
            drawPath(
                annularSector(ledStart, ledEnd, 266f, 262f),
                Color.Black.copy(alpha = if (lit) 0.16f else 0.25f),
            )
            ring(
                ledStart + 0.2f,
                3.6f,
                273f,
                if (lit) Color(0xFFEEFFF4).copy(alpha = 0.65f) else Color(0xFF56616D).copy(alpha = 0.3f),
                1f,
            )
        }
        ring(140f, 260f, 242f, SportColors4.track, 13f)
        // Faixa vermelha do redline até o fim da escala.
        ring(
            angle(config.redlineRpm),
            400f - angle(config.redlineRpm),
            242f,
            Color(0xFFA62524),
            13f,
        )
        // The progress arc runs from the scale start to the needle and is drawn over the redline
        // band.
        if (rpmValid) {
            ring(140f, angle(animatedRpm) - 140f, 242f, Color(0xFFE6E9EF), 4f)
        }
        // Drawn after the progress arc, so the trail glows above it.
        if (rpmValid && config.trailEnabled) drawRpmTrail(
            headAngle = angle(animatedRpm),
            velocity = trailMotion.velocity,
            direction = trailMotion.direction,
            config = config,
        )

        // Escala: 81 marcas, com números a cada 10 marcas (a cada 20 no modo compacto).
        for (index in 0..80) {
            // At 3.25° per tick, the 80 intervals cover exactly the 260° sweep.
            val tickAngle = 140f + index * 3.25f
            val major = index % 10 == 0
            val tickRpm = index * config.maxRpm / 80f
            drawLine(
                color = when {
                    // Every tick at or above the redline is red, major ticks included.
                    tickRpm >= config.redlineRpm -> SportColors4.red
                    major -> SportColors4.text
                    else -> Color(0xFF747B85)
                },
                start = polar(tickAngle, 229f),
                end = polar(tickAngle, if (major) 208f else 221f),
                strokeWidth = if (major) 3f else 1f,
            )
            if (major && (!compact || index % 20 == 0)) {
                val labelPosition = polar(tickAngle, 188f)
                val kiloRpm = tickRpm / 1_000f
                // Whole thousands print without decimals, and others get one decimal with a US
                // point. For example, with maxRpm 7000 the first major tick is 875 RPM and reads
                // "0.9".
                val text = if (kiloRpm % 1f == 0f) kiloRpm.roundToInt().toString() else "%.1f".format(java.util.Locale.US, kiloRpm)
                // Numbers are never below 26 units, but they grow with labelScale to keep the
                // minimum on-screen size.
                drawDialText(textPaint, lightFont, heavyFont, text, labelPosition.x, labelPosition.y + 9f, max(26f, labelScale), heavy = true)
            }
        }

        // Marcadores das metas de troca: redução em ciano, subida em âmbar.
        if (shiftTargetsOrdered) {
            if (shiftDownValue != null) {
                drawMarker(angle(animatedShiftDown), animatedShiftDown, SportColors4.cyan, false, rpmValid, animatedRpm)
            }
            if (shiftUpValue != null) {
                drawMarker(angle(animatedShiftUp), animatedShiftUp, SportColors4.amber, true, rpmValid, animatedRpm)
            }
        }

        if (rpmValid) {
            val needle = angle(animatedRpm)
            // Narrow needle with a 4° base at radius 152, just outside the centre circle, and its
            // tip at 235, inside the track.
            triangle(polar(needle - 2f, 152f), polar(needle, 235f), polar(needle + 2f, 152f), SportColors4.red)
        }
        drawCircle(
            color = Color(0xFF32363E),
            radius = 148f,
            center = center,
            style = Stroke(width = 1f),
        )
        // Indica se o giro exibido vem do motor virtual.
        drawDialText(
            textPaint,
            lightFont,
            heavyFont,
            if (telemetry.rpmIsVirtual) {
                // The compact layout uses the shorter word to fit the narrower text.
                if (compact) "VIRTUAL" else "VIRTUAL ENGINE"
            } else "ENGINE",
            300f,
            220f,
            labelScale,
            SportColors4.muted,
            maxWidth = 230f,
        )
        // Marcha no centro, em vermelho quando a recomendação é subir.
        drawDialText(
            textPaint,
            lightFont,
            heavyFont,
            gearLabel,
            300f,
            283f,
            66f,
            when (recommendedAction) {
                "SUBIR" -> SportColors4.red
                else -> SportColors4.text
            },
            heavy = true,
            maxWidth = 170f,
        )
        // The recommendation word sits under the gear, and the compact layout moves it lower.
        drawDialText(textPaint, lightFont, heavyFont, recommendedAction, 300f, if (compact) 321f else 309f, labelScale, SportColors4.muted, maxWidth = 230f)

        // Speed is the largest figure and only shrinks if it would exceed 235 units.
        drawDialText(textPaint, lightFont, heavyFont, speedLabel, 300f, 383f, 77f, maxWidth = 235f)
        drawDialText(textPaint, lightFont, heavyFont, "km/h", 300f, 414f, labelScale, SportColors4.muted)
        drawDialText(textPaint, lightFont, heavyFont, rpmLabel, 300f, if (compact) 160f else 175f, labelScale, SportColors4.muted, maxWidth = 220f)
        // The colour follows the raw power sign, so a small negative value that rounds to 0 still
        // shows cyan.
        val powerColor =
            if (telemetry.powerKw < 0.0f) SportColors4.cyan else SportColors4.text

        // The compact layout merges load and power into two centred lines and drops the divider
        // and the load bar.
        if (compact) {
            drawDialText(textPaint, lightFont, heavyFont, "ENGINE LOAD $loadLabel", 300f, 458f, labelScale, maxWidth = 290f)
            drawDialText(textPaint, lightFont, heavyFont, "$powerLabel kW", 300f, 498f, labelScale, powerColor, maxWidth = 270f)
        } else {
            drawLine(Color(0xFF353A43), Offset(185f, 445f), Offset(415f, 445f), strokeWidth = 1f)
            drawDialText(textPaint, lightFont, heavyFont, loadLabel, 214f, 477f, 29f)
            drawDialText(textPaint, lightFont, heavyFont, powerLabel, 386f, 477f, 29f, powerColor)
            drawDialText(textPaint, lightFont, heavyFont, "ENGINE LOAD", 214f, 503f, labelScale, SportColors4.muted, maxWidth = 135f)
            drawDialText(textPaint, lightFont, heavyFont, "kW", 386f, 503f, labelScale, SportColors4.muted)
            // Barra de carga com doze segmentos.
            for (barIndex in 0 until 12) {
                // Twelve 5-unit segments on an 8-unit pitch from x 169. Segment i lights when
                // (i+1)/12 ≤ the animated load, so a load of 0.5 lights six, and none light
                // without a valid load.
                val barLeft = 169f + barIndex * 8f
                drawRect(
                    color = if (hasLoad && (barIndex + 1) / 12f <= animatedTransitionLoad) {
                        SportColors4.red
                    } else {
                        Color(0xFF32363D)
                    },
                    topLeft = Offset(barLeft, 518f),
                    size = Size(5f, 6f),
                )
            }
        }

        drawPowerHistory(
            samples = powerHistory,
            windowMillis = config.powerHistoryWindowMillis,
            compact = compact,
            labelScale = labelScale,
            textPaint = textPaint,
            typeface = lightFont,
        )
    }
    // Pops the translation pushed before the scale block.
    drawingTransform.restore()
}

/**
 * Draws one string centred on x with its baseline at y, using the Paint's CENTER alignment. Text
 * wider than maxWidth is shrunk in proportion, so a 300-unit label with maxWidth 230 is drawn at
 * about 77% of textSize. The Paint keeps the last size, colour and style, which is why every call
 * sets them again.
 */
private fun DrawScope.drawDialText(
    textPaint: Paint,
    lightFont: Typeface,
    heavyFont: Typeface,
    label: String,
    x: Float,
    y: Float,
    textSize: Float,
    color: Color = SportColors4.text,
    heavy: Boolean = false,
    maxWidth: Float = Float.POSITIVE_INFINITY,
) {
    textPaint.color = color.toArgb()
    textPaint.typeface = if (heavy) heavyFont else lightFont
    textPaint.textSize = textSize
    val width = textPaint.measureText(label)
    if (width > maxWidth) textPaint.textSize *= maxWidth / width

    // Contorno na cor do fundo e preenchimento por cima, para destacar o texto sobre a arte.
    textPaint.style = Paint.Style.STROKE
    textPaint.strokeWidth = 2f
    textPaint.color = SportColors4.background.toArgb()
    // The outline pass uses the background colour at stroke width 2 to separate the glyphs from
    // the gradients. The fill pass has to follow it, or only the outline would show.
    drawContext.canvas.nativeCanvas.drawText(label, x, y, textPaint)
    textPaint.style = Paint.Style.FILL
    textPaint.color = color.toArgb()
    drawContext.canvas.nativeCanvas.drawText(label, x, y, textPaint)
}

/**
 * Draws a shift-target marker: a short arc across the track plus radial ticks, one for the upshift
 * and two flanking ticks for the downshift. A marker counts as reached once the needle is at or
 * past the target in the marker's direction.
 */
private fun DrawScope.drawMarker(
    angle: Float,
    value: Float,
    color: Color,
    upper: Boolean,
    rpmValid: Boolean,
    animatedRpm: Float,
) {
    val reached = rpmValid && if (upper) animatedRpm >= value else animatedRpm <= value
    // O marcador ganha opacidade à medida que a agulha se aproxima da meta.
    val approach = (1f - abs(animatedRpm - value) / 900f).coerceIn(0f, 1f)
    // Example: 450 RPM away gives approach 0.5 and alpha 0.825, and 900 RPM or more gives the
    // floor of 0.65. A reached marker is fully opaque and its arc is thicker.
    val alpha = if (reached) 1f else 0.65f + approach * 0.35f
    val markerColor = color.copy(alpha = alpha)
    val startAngle = angle - 3.5f

    // A wider arc in the background colour first cuts a gap into the track, so the coloured arc
    // stands apart.
    ring(startAngle, 7f, 252f, SportColors4.background, 12f)
    ring(startAngle, 7f, 252f, markerColor, if (reached) 7f else 5f)

    val offsets = if (upper) listOf(0f) else listOf(-1.1f, 1.1f)
    for (offset in offsets) {
        val lineAngle = angle + offset
        // The ticks use the same layering: a 7-wide background line under a 3-wide coloured one.
        drawLine(SportColors4.background, polar(lineAngle, 244f), polar(lineAngle, 259f), strokeWidth = 7f)
        drawLine(markerColor, polar(lineAngle, 244f), polar(lineAngle, 259f), strokeWidth = 3f)
    }
}

/**
 * Strokes an arc of the given radius around (300, 300), with start and sweep in degrees clockwise
 * from the positive x axis. A zero or negative sweep draws nothing, which hides, for example, the
 * redline band when the redline is at or beyond maxRpm.
 */
private fun DrawScope.ring(start: Float, sweep: Float, radius: Float, color: Color, width: Float) {
    if (sweep <= 0f) return
    drawArc(
        color = color,
        startAngle = start,
        sweepAngle = sweep,
        useCenter = false,
        topLeft = Offset(300f - radius, 300f - radius),
        size = Size(radius * 2f, radius * 2f),
        style = Stroke(width),
    )
}

/**
 * Fills the triangle through three points; the needle uses it.
 */
private fun DrawScope.triangle(a: Offset, b: Offset, c: Offset, color: Color) {
    drawPath(Path().apply {
        moveTo(a.x, a.y)
        lineTo(b.x, b.y)
        lineTo(c.x, c.y)
        close()
    }, color)
}

/**
 * Rounds to whole RPM with US grouping, so 6543.6 becomes "6,544 rpm"; an invalid reading gives a
 * dash.
 */
private fun rpmPointsText(valid: Boolean, rpm: Float): String =
    if (valid) "%,d rpm".format(java.util.Locale.US, rpm.roundToInt()) else "— rpm"

/**
 * Draws a glow behind the needle head as 36 arc slices. Its length grows from 3° at rest to
 * config.trailMaxDegrees once the smoothed speed reaches config.trailFullSpeedRpmPerSecond. Its
 * sign follows direction, so the trail always lies behind the motion.
 */
private fun DrawScope.drawRpmTrail(
    headAngle: Float,
    velocity: Float,
    direction: Float,
    config: BranoRelDialConfig,
) {
    // O comprimento do rastro cresce com a velocidade da agulha, de 3° até o máximo configurado.
    val speedRatio = (abs(velocity) / config.trailFullSpeedRpmPerSecond).coerceIn(0f, 1f)
    val trailDegrees = (3f + speedRatio * (config.trailMaxDegrees - 3f)) * direction
    // Slices run from the tail (step 35) to the head (step 0), so brighter slices near the head
    // paint over dimmer ones. Alpha falls as (1 − step/36)^1.6 and rises with speed from a 0.32
    // floor.
    for (step in 35 downTo 0) {
        val startOffset = trailDegrees * step / 36f
        val endOffset = trailDegrees * (step + 1) / 36f
        val firstAngle = headAngle - startOffset
        val secondAngle = headAngle - endOffset
        // Each slice is clamped to the 140°–400° scale, and a slice lying wholly outside it
        // collapses and is skipped, so the trail never runs past the scale ends.
        val segmentStart = max(140f, min(firstAngle, secondAngle))
        val segmentEnd = min(400f, max(firstAngle, secondAngle))
        if (segmentEnd <= segmentStart) continue
        val alpha = (1f - step / 36f).pow(1.6f) * (0.32f + speedRatio * 0.65f)
        // Each slice gets three passes: a wide faint halo, a mid-width core and a thin bright
        // centre line.
        ring(segmentStart, segmentEnd - segmentStart, 239f, Color(0xFFFF241B).copy(alpha = alpha * 0.15f), 27f)
        ring(segmentStart, segmentEnd - segmentStart, 239f, Color(0xFFFF352B).copy(alpha = alpha), 12f)
        ring(segmentStart, segmentEnd - segmentStart, 239f, Color(0xFFFFB19D).copy(alpha = alpha * 0.7f), 2f)
    }
}

/**
 * Builds a closed ring segment: along the outer arc from start to end, in to the inner radius,
 * back along the inner arc, then close. It uses the same angle convention and fixed centre as
 * ring.
 */
private fun annularSector(
    startAngle: Float,
    endAngle: Float,
    outerRadius: Float,
    innerRadius: Float,
): Path = Path().apply {
    val first = polar(startAngle, outerRadius)
    moveTo(first.x, first.y)
    // With forceMoveTo false, each arc connects to the current point by a straight line, giving
    // the radial edges and keeping the outline one closed shape.
    arcTo(
        rect = Rect(300f - outerRadius, 300f - outerRadius, 300f + outerRadius, 300f + outerRadius),
        startAngleDegrees = startAngle,
        sweepAngleDegrees = endAngle - startAngle,
        forceMoveTo = false,
    )
    val last = polar(endAngle, innerRadius)
    lineTo(last.x, last.y)
    arcTo(
        rect = Rect(300f - innerRadius, 300f - innerRadius, 300f + innerRadius, 300f + innerRadius),
        startAngleDegrees = endAngle,
        sweepAngleDegrees = startAngle - endAngle,
        forceMoveTo = false,
    )
    close()
}

/**
 * Returns the point at angle degrees and radius around (300, 300). Screen y grows downward, so
 * larger angles turn clockwise, as in drawArc.
 */
private fun polar(angle: Float, radius: Float): Offset {
    val radians = Math.toRadians(angle.toDouble())
    return Offset(300f + cos(radians).toFloat() * radius, 300f + sin(radians).toFloat() * radius)
}

/**
 * Plots power over the configured window in a small chart, at the lower right in the full layout
 * and lower centre in compact. chartTop is the smaller y (the chart's upper edge) and chartBottom the
 * larger y (its lower edge). With no valid sample, a centred dash is drawn instead.
 */
private fun DrawScope.drawPowerHistory(
    samples: List<PowerSample4>,
    windowMillis: Long,
    compact: Boolean,
    labelScale: Float,
    textPaint: Paint,
    typeface: Typeface,
) {
    val left = if (compact) 240f else 334f
    val right = if (compact) 393f else 424f
    val chartTop = if (compact) 516f else 512f
    val chartBottom = if (compact) 563f else 551f
    val activeSamples = samples.filter { !it.kw.isNaN() && !it.kw.isInfinite() }
    // This early return also leaves the Paint aligned CENTER, which drawDialText needs.
    if (activeSamples.isEmpty()) {
        textPaint.color = SportColors4.muted.toArgb()
        textPaint.typeface = typeface
        textPaint.textSize = labelScale
        textPaint.textAlign = Paint.Align.CENTER
        drawContext.canvas.nativeCanvas.drawText("—", (left + right) / 2f, (chartTop + chartBottom) / 2f, textPaint)
        return
    }
    // The range always includes zero, so the zero line lies on the chart. It is padded by 10% of
    // the span, with at least 2 kW, so samples from 0 to 40 kW give −4 to 44.
    val minimumKw: Double = min(0.0, activeSamples.map { it.kw.toDouble() }.minOrNull() ?: 0.0)
    val maximumKw: Double = max(0.0, activeSamples.map { it.kw.toDouble() }.maxOrNull() ?: 0.0)
    val pad = max(2.0, (maximumKw - minimumKw) * 0.1)
    val paddedMinimum: Double = minimumKw - pad
    val paddedMaximum: Double = maximumKw + pad
    // The time axis ends at the newest stored sample, valid or not, and points older than the
    // window clamp to the left edge.
    val startTime = samples.last().timeMillis - windowMillis

    fun x(sample: PowerSample4): Float {
        val progress = ((sample.timeMillis - startTime) / windowMillis.toDouble()).toFloat().coerceIn(0f, 1f)
        return left + progress * (right - left)
    }
    // Maps the padded maximum to chartTop and the padded minimum to chartBottom, so higher power sits
    // higher on screen.
    fun y(value: Float): Float =
        (chartBottom - (value - paddedMinimum) / (paddedMaximum - paddedMinimum) * (chartBottom - chartTop)).toFloat()

    val zeroY = y(0f)
    // Amostras inválidas ou lacunas acima de 500ms iniciam um novo trecho.
    val runs = mutableListOf<MutableList<PowerSample4>>()
    var previous: PowerSample4? = null
    samples.forEach { sample ->
        if (sample.kw.isNaN() || sample.kw.isInfinite()) {
            previous = null
            return@forEach
        }
        val last = previous
        // The first valid sample always sees previous as null and opens a run, so runs.last()
        // always has a list to add to.
        if (last == null || sample.timeMillis - last.timeMillis > 500L) runs.add(mutableListOf())
        runs.last().add(sample)
        previous = sample
    }
    runs.forEach { run ->
        val points = run.map { Offset(x(it), y(it.kw)) }
        val line = Path().apply {
            points.forEachIndexed { index, point ->
                if (index == 0) moveTo(point.x, point.y) else lineTo(point.x, point.y)
            }
        }
        // The area is closed down to the zero line, so it fills between the curve and zero on
        // either side.
        val area = Path().apply {
            moveTo(points.first().x, zeroY)
            points.forEach { lineTo(it.x, it.y) }
            lineTo(points.last().x, zeroY)
            close()
        }
        // Acima do zero em branco, abaixo (regeneração) em ciano.
        clipRect(left, chartTop, right, zeroY) {
            drawPath(area, SportColors4.text.copy(alpha = 0.09f))
            drawPath(line, SportColors4.text, style = Stroke(1.8f))
        }
        // The same area and line are drawn twice, each clipped to one side of the zero line, so a
        // curve crossing zero changes colour exactly there.
        clipRect(left, zeroY, right, chartBottom) {
            drawPath(area, SportColors4.cyan.copy(alpha = 0.09f))
            drawPath(line, SportColors4.cyan, style = Stroke(1.8f))
        }
    }

    drawLine(Color(0xFF646E7B), Offset(left, chartTop), Offset(left, chartBottom), strokeWidth = 0.8f)
    drawLine(Color(0xFF646E7B), Offset(left, zeroY), Offset(right, zeroY), strokeWidth = 0.8f)
    textPaint.typeface = typeface
    textPaint.color = SportColors4.muted.toArgb()
    // Right-aligned labels end 7 units left of the axis, and alignment is set back to CENTER after
    // them for drawDialText.
    textPaint.textAlign = Paint.Align.RIGHT
    fun drawLabel(text: String, value: Float) {
        textPaint.textSize = labelScale
        val width = if (compact) 72f else 47f
        // Labels wider than 72 units in compact mode, or 47 otherwise, shrink to fit.
        if (textPaint.measureText(text) > width) textPaint.textSize *= width / textPaint.measureText(text)
        drawContext.canvas.nativeCanvas.drawText(text, left - 7f, value, textPaint)
    }
    // The axis limits are the padded values rounded to whole kW, so the 0 to 40 kW example reads
    // 44 at the top and -4 at the bottom.
    drawLabel(String.format(java.util.Locale.US, "%.0f", paddedMaximum), chartTop + labelScale * 0.65f)
    drawLabel(String.format(java.util.Locale.US, "%.0f", paddedMinimum), chartBottom)
    val minimumZeroGap = labelScale + 2f
    // The 0 label appears only in the full layout, and only when it is more than a label height
    // plus 2 units from both chart edges.
    if (!compact && zeroY - chartTop > minimumZeroGap && chartBottom - zeroY > minimumZeroGap) drawLabel("0", zeroY + 4f)
    textPaint.textAlign = Paint.Align.CENTER
    // Marks the newest point with a dot, cyan when negative, provided that sample is valid.
    if (!samples.last().kw.isNaN() && !samples.last().kw.isInfinite()) {
        drawCircle(if (samples.last().kw < 0f) SportColors4.cyan else SportColors4.text, 2f, Offset(x(samples.last()), y(samples.last().kw)))
    }
}

/**
 * Keeps the current audio frame plus up to 89 earlier frames from the last 1.5 s as ghosts, newest
 * first, and a clock counting seconds since the latest frame arrived. Each new frame, or a change
 * of smokeEnabled, restarts the effect, which resets the clock and advances it every frame up to
 * 1.6 s, then clears the ghosts.
 */
@Composable
fun BranoRelAudioBackground(
    audio: BranoRelAudioFrame?,
    mode: BranoRelDriveMode,
    modifier: Modifier = Modifier,
    smokeEnabled: Boolean = true,
) {
    var ghosts by remember { mutableStateOf<List<AudioGhost4>>(emptyList()) }
    var motionFrame by remember { mutableStateOf(1f) }
    var updateNanos by remember { mutableStateOf(0L) }

    LaunchedEffect(audio, smokeEnabled) {
        val next = System.nanoTime()
        updateNanos = next
        motionFrame = 0f
        val samples = audio?.samples ?: emptyList()
        // An empty or missing frame clears the history and skips the clock loop, leaving the clock
        // at 0.
        ghosts = if (samples.isEmpty()) {
            emptyList()
        } else {
            val current = AudioGhost4(samples, next)
            val retained = if (smokeEnabled) {
                // Ghosts 1.5 s old or older are dropped here; their intensity would already be
                // zero at that age.
                ghosts
                    .filter { next - it.receivedNanos < 1_500_000_000L }
                    .take(89)
            } else emptyList()
            listOf(current) + retained
        }
        if (samples.isEmpty()) return@LaunchedEffect
        // Acompanha a idade do quadro atual até o rastro se apagar.
        while (motionFrame < 1.6f) {
            // The Canvas reads this value while drawing, so each write redraws the backdrop and
            // the fade animates.
            withFrameNanos {
                motionFrame = ((System.nanoTime() - updateNanos) / 1_000_000_000f).coerceAtLeast(0f)
            }
        }
        // Clearing the list stops ghost paths from being built once they have faded out.
        ghosts = emptyList()
    }

    Canvas(modifier = modifier) {
        drawAudioBackground(mode, smokeEnabled, audio, ghosts, motionFrame, updateNanos)
    }
}

/**
 * Draws a tinted waveform centred at 52% of the height, red in sport mode and blue otherwise. Its
 * amplitude is 14% of the height times the mode gain.
 */
private fun DrawScope.drawAudioBackground(
    mode: BranoRelDriveMode,
    smokeEnabled: Boolean,
    audio: BranoRelAudioFrame?,
    ghosts: List<AudioGhost4>,
    motion: Float,
    updateNanos: Long,
) {
    val tint = Color(if (mode == BranoRelDriveMode.SPORT) 0xFFFF392E else 0xFF419EFF)
    val gain = when (mode) {
        BranoRelDriveMode.SPORT -> 1f
        BranoRelDriveMode.NORMAL -> 0.72f
        BranoRelDriveMode.ECO -> 0.50f
    }
    val baseline = size.height * 0.52f
    val amplitude = size.height * 0.14f * gain

    clipRect(0f, 0f, size.width, size.height) {
        // Quadros anteriores alternados, do mais antigo ao mais recente, esmaecendo com a idade.
        // O quadro atual é desenhado em seguida.
        if (smokeEnabled) {
            // Skips index 0, the current frame, which is drawn separately below.
            for (index in ghosts.lastIndex downTo 1 step 2) {
                val ghost = ghosts[index]
                // motion plus the gap between updateNanos and the ghost's arrival equals the
                // ghost's age now. For example, a ghost received 0.6 s before the latest frame,
                // seen 0.15 s later, is 0.75 s old and has intensity 0.5^1.2 ≈ 0.44.
                val age = motion + (updateNanos - ghost.receivedNanos) / 1_000_000_000f
                val intensity = (1f - age / 1.5f).coerceIn(0f, 1f).pow(1.2f)
                if (intensity <= 0f) continue
                // Older ghosts drift up and left by 10% of the height per second of age. Three
                // strokes of shrinking width and rising alpha make a soft glow.
                val path = wavePath(baseline, amplitude, ghost.samples, drift = age * size.height * 0.1f)
                strokeWave(tint, path, intensity * 0.018f, 32f)
                strokeWave(tint, path, intensity * 0.032f, 18f)
                strokeWave(tint, path, intensity * 0.050f, 7f)
            }
        }

        // The live trace keeps full amplitude for 0.10 s after a frame, then flattens linearly to
        // zero by 0.45 s; at 0.275 s it is 0.5.
        val current = (1f - max(motion - 0.10f, 0f) / 0.35f).coerceIn(0f, 1f)
        val samples = audio?.samples ?: emptyList()
        val path = wavePath(baseline, amplitude, samples, current)
        // When the faded peak is 0.005 or less, only a dim thin line is drawn, so silence shows a
        // faint baseline.
        val signalLevel = (samples.maxOfOrNull { kotlin.math.abs(it) } ?: 0f) * current
        if (signalLevel > 0.005f) {
            strokeWave(tint, path, 0.035f, 16f)
            strokeWave(tint, path, 0.065f, 8f)
            strokeWave(tint, path, 0.18f, 3f)
        }
        strokeWave(tint, path, if (signalLevel > 0.005f) 0.88f else 0.15f, 1.2f)
    }
}

/**
 * Spreads the samples evenly across the full width, scaled by amplitude and scale, with positive
 * values going up. Fewer than two samples give a flat line at baseline.
 */
private fun DrawScope.wavePath(
    baseline: Float,
    amplitude: Float,
    samples: List<Float>,
    scale: Float = 1f,
    drift: Float = 0f,
): Path = Path().apply {
    if (samples.size < 2) {
        moveTo(0f, baseline)
        lineTo(size.width, baseline)
    } else samples.forEachIndexed { index, value ->
        // Quadros mais antigos sobem e se deslocam para a esquerda.
        val x = index.toFloat() / (samples.size - 1) * size.width - 0.5f * drift
        val y = baseline - value * amplitude * scale - drift
        if (index == 0) moveTo(x, y) else lineTo(x, y)
    }
}

/**
 * Widths are in dp and converted with density. Alpha is clamped to 0..1 so stacked multipliers
 * stay in range, and round joins soften the many short segments.
 */
private fun DrawScope.strokeWave(color: Color, path: Path, alpha: Float, width: Float) {
    drawPath(
        path,
        color.copy(alpha = alpha.coerceIn(0f, 1f)),
        style = Stroke(width * density, join = StrokeJoin.Round),
    )
}

/*
 * Groups a fixed palette of Compose colors, visible only within this file because the object is
 * private.
 */
private object SportColors4 {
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
private class RpmTrailMotion4 {
    var velocity by mutableStateOf(0f)
    var direction by mutableStateOf(1f)
    /**
     * Plain fields: writes here never trigger recomposition, unlike velocity and direction.
     */
    var lastRpm = 0f
    var lastSampleNanos = 0L
}

/*
 * File-private pair of a millisecond timestamp and a kW reading.
 */
private data class PowerSample4(
    val timeMillis: Long,
    val kw: Float,
)

/*
 * Pairs a list of audio sample values with the nanosecond time they were received.
 */
private data class AudioGhost4(
    val samples: List<Float>,
    val receivedNanos: Long
)
