/*
 * Builds a car-status screen: a top-view car image between an auxiliary-battery card and a
 * battery-health card, leader lines from points on the image to those cards, tyre pressures docked
 * at the wheels, and three history charts underneath. Each positioned element stores its
 * LayoutCoordinates in remembered state, and a layout counter makes rootRect turn them into
 * rectangles in the shared root Box's space, which the callout canvas and WheelCallout then use.
 * The history comes from rememberMyCarTrend, which calls appendMyCarTrend once a second on a state
 * list. myCarTrendSeries splits one value of that history into unbroken runs, and drawTrend scales
 * those runs into a chart. Small formatting helpers turn nullable readings into text, or into the
 * shared "unavailable" string.
 */
package app.branorel.central

import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.Locale
import kotlin.math.roundToInt

/** Horizontal anchors of the four wheel callouts as fractions of the seal image width. */
private const val FRONT_X = 0.200f
private const val REAR_X = 0.760f

/** Vertical anchors of the wheel callouts as fractions of the seal image height. */
private const val TOP_WHEEL_Y = 0.110f
private const val BOTTOM_WHEEL_Y = 0.855f

/** Interval between two trend samples. */
const val MY_CAR_TREND_SAMPLE_MS = 1000L

/** Length of the rolling trend history. */
const val MY_CAR_TREND_WINDOW_MS = 600_000L

private val CardFill = Color(0xFF0C0C0C)
private val CardLine = Color.White.copy(alpha = 0.1f)
private val Ink = Color(0xFFF3F4F2)
private val Muted = Color(0xFF9AA0A4)
/**
 * Good and Watch tint the status badges and the temperature chart line; CardHead tells them apart
 * only by comparing the badge text.
 */
private val Good = Color(0xFF8FBF4A)
private val Watch = Color(0xFFD4A24C)

/** Spread between the highest and lowest cell in millivolts, or null when unknown or inconsistent. */
fun myCarCellSpreadMv(minVolts: Float?, maxVolts: Float?): Int? {
    // The 0.0001 V tolerance lets a max that float error puts just under the min through, giving a
    // spread of 0. Only a real inversion returns null.
    if (minVolts == null || maxVolts == null || maxVolts + 0.0001f < minVolts) return null
    // Example: min 3.301 V and max 3.318 V give 0.017 × 1000, which rounds to 17 mV.
    return ((maxVolts - minVolts) * 1000f).roundToInt()
}

/** Converts a tyre pressure from kPa to whole psi. */
fun myCarTyrePsi(kpa: Int?): Int? = kpa?.let { (it / 6.894757).roundToInt() }

/**
 * Null, NaN and infinite values all become the dash, and volts() detects a missing reading by that
 * exact string. Locale.US keeps the decimal separator a dot on every device locale. For example,
 * 12.456 with 2 decimals gives "12.46".
 */
fun formatMyCarVolts(value: Float?, decimals: Int): String =
    if (value != null && value.isFinite()) String.format(Locale.US, "%.${decimals}f", value) else "—"

/**
 * Recomposes on every new snapshot or trend list. The geometry lags one layout behind, because
 * rectangles are computed during composition from the coordinates the previous layout reported.
 */
@Composable
fun MyCarPanel(
    snapshot: MyCarSnapshot,
    trend: List<MyCarTrendSample>,
    fontFamily: FontFamily,
    modifier: Modifier = Modifier,
) {
    // One shared placeholder for every absent reading, so the cards, tags and charts all show the
    // same text.
    val missing = stringResource(R.string.my_car_unavailable)
    val spreadMv = myCarCellSpreadMv(snapshot.cellMinVolts, snapshot.cellMaxVolts)

    // Root-relative rectangles of the seal image and the two cards its callout lines point at.
    var rootCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Each onGloballyPositioned callback bumps this counter. Storing the same LayoutCoordinates
    // instance again would not count as a state change under structural equality, so the counter
    // is what forces recomposition, and rootRect reads it so the rectangles are recomputed.
    var layoutPass by remember { mutableIntStateOf(0) }
    var imageCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var auxCardCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var healthCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // All three stay null until the first layout has reported. auxCard holds the bounds
    // of the left auxiliary-battery card, and healthCard holds the bounds of the right battery card.
    val image = rootRect(rootCoords, imageCoords, layoutPass)
    val auxCard = rootRect(rootCoords, auxCardCoords, layoutPass)
    val healthCard = rootRect(rootCoords, healthCoords, layoutPass)

    Column(
        modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.my_car_title),
            color = Ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fontFamily,
        )

        // Root frame for everything geometric. The Canvas fills it from its origin, and the
        // WheelCallout layouts sit at its TopStart, so root-relative rectangles can be used
        // directly as drawing and placement coordinates.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .onGloballyPositioned { rootCoords = it; layoutPass++ },
            contentAlignment = Alignment.TopStart,
        ) {
            // Leader lines first (under both the image and the cards).
            Canvas(Modifier.fillMaxSize()) {
                // Until the image has been measured, no leader line is drawn.
                if (image == null) return@Canvas
                // One line runs from the image centre to the battery card, the other from a point
                // near the image's left edge to the auxiliary card.
                drawCallout(image.point(PACK_X, PACK_Y), healthCard)
                drawCallout(image.point(AUX_X, AUX_Y), auxCard)
            }

            // Three columns: auxiliary card, car image, battery card.
            Row(
                Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Left card: the low-voltage auxiliary battery.
                Box(
                    Modifier
                        .width(188.dp)
                        .fillMaxHeight()
                        .zIndex(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    // onGloballyPositioned comes after the 10 dp padding, and InfoCard clips and
                    // fills inside that padding. The reported rectangle is therefore the visible
                    // card, so leader lines end on its edge rather than in the gap.
                    InfoCard(
                        Modifier
                            .fillMaxWidth()
                            .padding(end = 10.dp)
                            .onGloballyPositioned { auxCardCoords = it; layoutPass++ },
                    ) {
                        CardHead(
                            stringResource(R.string.my_car_low_voltage_system), auxBadge(snapshot.auxVolts), fontFamily,
                        )
                        BigValue(
                            volts(snapshot.auxVolts, 2, missing),
                            "",
                            stringResource(R.string.my_car_auxiliary),
                            fontFamily,
                            highlight = snapshot.auxVolts != null,
                        )
                    }
                }

                // The centre fits the image into a 2:1 box within the space between the cards.
                BoxWithConstraints(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.Center,
                ) {
                    // Example: a 400×300 dp centre box gives a width of 288 dp and a height of
                    // min(212, 144) = 144 dp. The image is then 288×144.
                    val artworkWidth = (maxWidth - 112.dp).coerceAtLeast(160.dp)
                    // The height is the smaller of the vertical room and half the width, so the
                    // box below always keeps a 2:1 ratio.
                    val artworkHeight = minOf((maxHeight - 88.dp).coerceAtLeast(96.dp), artworkWidth / 2f)

                    // Wheel and callout fractions are measured against this composable's box, not
                    // the painted pixels. With ContentScale.Fit, artwork that is not 2:1 would be
                    // letterboxed, and the anchors would drift off it.
                    Image(
                        painter = painterResource(R.drawable.my_car_seal_top),
                        contentDescription = stringResource(R.string.my_car_title),
                        modifier = Modifier
                            .size(artworkHeight * 2, artworkHeight)
                            .onGloballyPositioned { imageCoords = it; layoutPass++ },
                        contentScale = ContentScale.Fit,
                    )
                }

                // Right card: state of health, charge, range and average pack temperature, then
                // the cell balance derived from the lowest and highest cell.
                Box(
                    Modifier
                        .width(286.dp)
                        .fillMaxHeight()
                        .zIndex(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    // Same padding-then-positioned order as the left card, so the reported bounds
                    // match the visible card.
                    InfoCard(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 10.dp)
                            .onGloballyPositioned { healthCoords = it; layoutPass++ },
                    ) {
                        CardHead(
                            stringResource(R.string.my_car_battery_health),
                            healthBadge(snapshot.healthPercent),
                            fontFamily,
                        )
                        BigValue(
                            snapshot.healthPercent?.toString() ?: missing,
                            "%",
                            stringResource(R.string.my_car_soh),
                            fontFamily,
                            highlight = snapshot.healthPercent != null,
                        )
                        // Charge and range are rounded to whole numbers. Each missing or
                        // non-finite value falls back to the placeholder on its own.
                        FooterRow(
                            listOf(
                                stringResource(R.string.my_car_charge) to
                                    whole(snapshot.socPercent, missing, "%"),
                                stringResource(R.string.my_car_range) to
                                    whole(snapshot.rangeKm?.takeIf { it >= 0f }, missing, " km"),
                                stringResource(R.string.my_car_average) to
                                    (wholeNumber(snapshot.batteryTempC)
                                        ?.let { "$it °C" } ?: missing),
                            ),
                            fontFamily,
                        )
                        Box(
                            Modifier.padding(top = 8.dp).fillMaxWidth().height(1.dp)
                                .background(CardLine)
                        )
                        // The second header's badge depends only on the cell spread, not on the
                        // state of health.
                        CardHead(
                            stringResource(R.string.my_car_cell_health),
                            cellBadge(spreadMv),
                            fontFamily,
                        )
                        FooterRow(
                            listOf(
                                stringResource(R.string.my_car_cell_spread) to
                                    (spreadMv?.let { "$it mV" } ?: missing),
                                stringResource(R.string.my_car_cell_low) to
                                    volts(snapshot.cellMinVolts, 3, missing),
                                stringResource(R.string.my_car_cell_high) to
                                    volts(snapshot.cellMaxVolts, 3, missing),
                            ),
                            fontFamily,
                        )
                    }
                }
            }

            // Tyre pressures, docked above the top wheels and below the bottom wheels of the image.
            if (image != null) {
                // BottomCenter places each tag above the anchor at the top wheel row. The tags'
                // left edges always sit on the anchor x; `end = true` only right-aligns text
                // inside the tag.
                WheelCallout(image, FRONT_X, TOP_WHEEL_Y, Alignment.BottomCenter) {
                    TyreTag(stringResource(R.string.my_car_tyre_fr), snapshot.tyreFrKpa, missing, fontFamily)
                }
                WheelCallout(image, REAR_X, TOP_WHEEL_Y, Alignment.BottomCenter) {
                    TyreTag(
                        stringResource(R.string.my_car_tyre_rr),
                        snapshot.tyreRrKpa,
                        missing,
                        fontFamily,
                        end = true,
                    )
                }
                // TopCenter, or anything else, places the tag below the anchor at the bottom wheel
                // row.
                WheelCallout(image, FRONT_X, BOTTOM_WHEEL_Y, Alignment.TopCenter) {
                    TyreTag(stringResource(R.string.my_car_tyre_fl), snapshot.tyreFlKpa, missing, fontFamily)
                }
                WheelCallout(image, REAR_X, BOTTOM_WHEEL_Y, Alignment.TopCenter) {
                    TyreTag(
                        stringResource(R.string.my_car_tyre_rl),
                        snapshot.tyreRlKpa,
                        missing,
                        fontFamily,
                        end = true,
                    )
                }
            }
        }

        // Rolling history (see [rememberMyCarTrend]).
        val historyWindow = stringResource(R.string.my_car_trend_window)
        // The charts' right edge is the time of the newest sample, not the live clock, so they
        // move only when a sample lands. An empty history gives 0, which makes drawTrend draw
        // nothing.
        val nowMs = trend.lastOrNull()?.elapsedMs ?: 0L
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The headline value comes from the live snapshot, while the line comes from the
            // sampled history. The two can differ by up to one sample.
            TrendChart(
                label = stringResource(R.string.my_car_charge),
                value = snapshot.socPercent?.takeIf { it.isFinite() }
                    ?.let { "${it.roundToInt()}%" } ?: missing,
                window = historyWindow,
                runs = myCarTrendSeries(trend) { it.socPercent },
                nowMs = nowMs,
                stroke = Good,
                family = fontFamily,
                modifier = Modifier.weight(1f),
            )
            TrendChart(
                label = stringResource(R.string.my_car_range),
                value = snapshot.rangeKm?.takeIf { it.isFinite() && it >= 0f }
                    ?.let { "${it.roundToInt()} km" } ?: missing,
                window = historyWindow,
                runs = myCarTrendSeries(trend) { it.rangeKm },
                nowMs = nowMs,
                stroke = Color(0xFF8FB8D6),
                family = fontFamily,
                modifier = Modifier.weight(1f),
            )
            // Example: 40 °C gives Watch, 20 °C gives Good, and a missing or non-finite reading
            // gives Muted. Both ends of 15..35 count as Good.
            val temperature = snapshot.batteryTempC?.takeIf { it.isFinite() }
            TrendChart(
                label = stringResource(R.string.my_car_temp),
                value = temperature?.let { "${it.roundToInt()} °C" } ?: missing,
                window = historyWindow,
                // Gaps in the readings split the series into separate runs instead of being
                // bridged or drawn as zero.
                runs = myCarTrendSeries(trend) { it.batteryTempC },
                nowMs = nowMs,
                stroke = when {
                    temperature == null -> Muted
                    temperature in 15f..35f -> Good
                    else -> Watch
                },
                family = fontFamily,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Maps fractions of the rectangle to a point. Example: Rect(100, 50, 500, 250) at (0.2, 0.11)
 * gives (180, 72).
 */
private fun Rect.point(xFraction: Float, yFraction: Float): Offset =
    Offset(left + width * xFraction, top + height * yFraction)

/** Bounds of [child] relative to [root]; [layoutPass] is read so the rectangle follows each new layout. */
private fun rootRect(root: LayoutCoordinates?, child: LayoutCoordinates?, layoutPass: Int): Rect? {
    // Null before any layout callback has run, or when either node is no longer attached. Callers
    // then skip drawing or placing.
    if (layoutPass == 0 || root == null || child == null || !root.isAttached || !child.isAttached) return null
    // Translates the child's origin into root space; adding the child's own measured size gives
    // the full rectangle.
    val position = root.localPositionOf(child, Offset.Zero)
    return Rect(
        position.x,
        position.y,
        position.x + child.size.width,
        position.y + child.size.height,
    )
}

/** A leader line from [anchor] to the nearest point of [card], with a dot on the anchor. */
private fun DrawScope.drawCallout(anchor: Offset, card: Rect?) {
    // Without the card's bounds there is nothing to point at.
    if (card == null) return
    // Clamping the anchor into the card gives the nearest point on it. Example: anchor (300, 150)
    // with the card spanning x 520..800 and y 40..260 ends at (520, 150), a horizontal line. An
    // anchor inside the card gives a zero-length line.
    val end = Offset(
        anchor.x.coerceIn(card.left, card.right),
        anchor.y.coerceIn(card.top, card.bottom),
    )
    drawLine(
        color = Color.White.copy(alpha = 0.55f),
        start = anchor,
        end = end,
        strokeWidth = 1.5.dp.toPx(),
        cap = StrokeCap.Round,
    )
    // The dot is drawn after the line so it sits on top of it.
    drawCircle(
        color = Color.White.copy(alpha = 0.85f),
        radius = 3.5.dp.toPx(),
        center = anchor,
    )
}

/**
 * Pure function. It returns the very same list instance when nothing needs to change, and
 * rememberMyCarTrend relies on that identity to skip rewriting its state. Otherwise it returns a
 * new list with old samples trimmed and, when due, one new sample appended.
 */
fun appendMyCarTrend(
    history: List<MyCarTrendSample>,
    nowMs: Long,
    snapshot: MyCarSnapshot,
    windowMs: Long = MY_CAR_TREND_WINDOW_MS,
    minIntervalMs: Long = MY_CAR_TREND_SAMPLE_MS,
): List<MyCarTrendSample> {
    val last = history.lastOrNull()
    // The clock went backwards: start the history over.
    if (last != null && last.elapsedMs > nowMs) return listOf(myCarTrendSample(nowMs, snapshot))
    // Example: with the 600 000 ms window and now = 700 000, the cutoff is 100 000. Older samples
    // fall out of the window.
    val cutoff = nowMs - windowMs
    // Example: last sample at 10 000 and now at 10 600 is not due (600 < 1000). At 11 000 it is
    // due.
    val due = last == null || nowMs - last.elapsedMs >= minIntervalMs
    val stale = history.any { it.elapsedMs < cutoff }
    // Neither due nor holding expired samples: the input instance comes back untouched.
    if (!due && !stale) return history
    // Both bounds are inclusive, so a sample exactly at the cutoff survives.
    val kept = history.filter { it.elapsedMs in cutoff..nowMs }
    return if (due) kept + myCarTrendSample(nowMs, snapshot) else kept
}

/**
 * Non-finite readings and negative ranges are stored as null. They later break the series into
 * separate runs instead of reaching the charts.
 */
private fun myCarTrendSample(nowMs: Long, snapshot: MyCarSnapshot): MyCarTrendSample = MyCarTrendSample(
    nowMs,
    snapshot.socPercent?.takeIf { it.isFinite() },
    snapshot.rangeKm?.takeIf { it.isFinite() && it >= 0f },
    snapshot.batteryTempC?.takeIf { it.isFinite() },
)

/** Splits the selected value of [history] into runs of consecutive finite readings. */
fun myCarTrendSeries(
    history: List<MyCarTrendSample>,
    select: (MyCarTrendSample) -> Float?,
): List<List<Pair<Long, Float>>> {
    // Example: selected values 1, null, 2, 3 become [[1], [2, 3]]. A history with no finite value
    // gives an empty list.
    val runs = ArrayList<List<Pair<Long, Float>>>()
    var run: MutableList<Pair<Long, Float>>? = null
    for (sample in history) {
        val value = select(sample)?.takeIf { it.isFinite() }
        if (value == null) {
            // Dropping the reference closes the current run, so the next finite value starts a new
            // one.
            run = null
            continue
        }
        if (run == null) {
            run = ArrayList()
            // The run is added before it is filled. Later appends change the list already held in
            // runs.
            runs.add(run)
        }
        run.add(sample.elapsedMs to value)
    }
    return runs
}

/**
 * Keeps a rolling history of [snapshot] for as long as this composable is on screen, taking a
 * sample about once per second.
 */
@Composable
fun rememberMyCarTrend(snapshot: MyCarSnapshot): List<MyCarTrendSample> {
    // A snapshot state list, so every change recomposes whoever reads the history.
    val history = remember { mutableStateListOf<MyCarTrendSample>() }
    // The loop below is launched only once. Reading the snapshot through this updated state lets
    // each iteration see the latest snapshot without restarting the effect.
    val current by rememberUpdatedState(snapshot)
    // Keyed on Unit, the effect runs for as long as this composable stays in the composition and
    // is cancelled when it leaves.
    LaunchedEffect(Unit) {
        while (isActive) {
            // elapsedRealtime counts from boot and includes deep sleep. Samples stay comparable
            // while the wall clock is changed.
            val nowMs = SystemClock.elapsedRealtime()
            val kept = appendMyCarTrend(history, nowMs, current)
            // The identity check skips rewriting an unchanged history, so readers are not
            // recomposed every second for nothing. Clearing and refilling the state list notifies
            // them when it did change.
            if (kept !== history) { history.clear(); history.addAll(kept) }
            // Waiting at least the sample interval between iterations means each pass normally
            // finds a new sample due.
            delay(MY_CAR_TREND_SAMPLE_MS)
        }
    }
    return history
}

/**
 * Card showing a label and the current value on one row, the history canvas, and the window
 * caption underneath.
 */
@Composable
private fun TrendChart(
    label: String,
    value: String,
    window: String,
    runs: List<List<Pair<Long, Float>>>,
    nowMs: Long,
    stroke: Color,
    family: FontFamily,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(CardFill)
            .border(1.dp, CardLine, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text(
                text = label,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp),
                color = Muted,
                fontSize = 13.sp,
                fontFamily = family,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // Unweighted, so this value is measured before the weighted label and keeps its full
            // width. The label takes what remains and ellipsizes.
            Text(
                text = value,
                color = Ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = family,
                softWrap = false,
                maxLines = 1,
            )
        }
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
        ) {
            drawTrend(runs, nowMs, stroke)
        }
        Text(text = window, color = Muted, fontSize = 11.sp, fontFamily = family, maxLines = 1)
    }
}

/** Draws each run as a filled area with a line on top, over the trend window ending at [nowMs]. */
private fun DrawScope.drawTrend(runs: List<List<Pair<Long, Float>>>, nowMs: Long, stroke: Color) {
    // Scaling uses all runs together, so every run of a series shares one vertical range.
    val points = runs.flatten()
    // No points, or no valid end time, means an empty chart.
    if (points.isEmpty() || nowMs <= 0L) return
    // The visible window always spans MY_CAR_TREND_WINDOW_MS ending at nowMs. A short history
    // therefore occupies only the right-hand part.
    val start = nowMs - MY_CAR_TREND_WINDOW_MS
    val low = points.minOf { it.second }
    val high = points.maxOf { it.second }
    // A nearly flat series gets a one-unit band so it draws at mid-height.
    val flat = high - low < 0.05f
    val floor = if (flat) low - 0.5f else low
    // The positive check guards the divisions in yOf against a zero span.
    val span = ((if (flat) high + 0.5f else high) - floor).takeIf { it > 0f } ?: return
    val strokeWidth = 2.dp.toPx()

    // Example: a sample 150 000 ms before nowMs maps to 0.75 of the width. Anything older than the
    // window is pinned to the left edge.
    fun xOf(t: Long): Float =
        (t - start).coerceAtLeast(0L).toFloat() / MY_CAR_TREND_WINDOW_MS * size.width

    // Example: with low 62 and high 70, the span is 8 and yOf(66) = height − 4/8 × height, the
    // vertical middle.
    fun yOf(v: Float): Float = size.height - (v - floor) / span * size.height

    for (run in runs) {
        if (run.isEmpty()) continue
        val offsets = run.map { (t, v) -> Offset(xOf(t), yOf(v)) }
        // A run with one point would give a path with no visible length, so it is drawn as a dot.
        if (offsets.size == 1) {
            drawCircle(stroke, radius = 3.dp.toPx(), center = offsets.first())
        } else {
            // The fill drops to the bottom edge at both ends of the run and closes there, shading
            // the area under the line.
            val fill = Path()
            fill.moveTo(offsets.first().x, size.height)
            for (offset in offsets) {
                fill.lineTo(offset.x, offset.y)
            }
            fill.lineTo(offsets.last().x, size.height)
            fill.close()
            drawPath(fill, stroke.copy(alpha = 0.18f))

            // The line is a separate open path drawn after the fill, so it sits on top and has no
            // closing edge.
            val line = Path()
            line.moveTo(offsets.first().x, offsets.first().y)
            for (offset in offsets.drop(1)) {
                line.lineTo(offset.x, offset.y)
            }
            drawPath(
                line,
                stroke,
                style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }
}

/** Slightly raised, rounded section card. */
@Composable
private fun InfoCard(modifier: Modifier, content: @Composable () -> Unit) {
    // The caller's modifier comes first, so its padding and position callbacks sit outside the
    // clip, fill and border applied here.
    Column(
        modifier
            .clip(RoundedCornerShape(22.dp))
            .background(CardFill)
            .border(1.dp, CardLine, RoundedCornerShape(22.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

@Composable
internal fun CardHead(title: String, badge: String?, family: FontFamily) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = Ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = family,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        if (badge != null) {
            // Only a badge equal to the localized "watch" text gets the warning colour. Every
            // other badge text is shown in Good.
            val tone = when (badge) {
                stringResource(R.string.my_car_status_watch) -> Watch
                else -> Good
            }
            Text(
                text = badge,
                modifier = Modifier
                    .wrapContentWidth(unbounded = true)
                    .clip(RoundedCornerShape(20.dp))
                    .background(tone.copy(alpha = 0.16f))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = tone,
                fontSize = 12.sp,
                fontFamily = family,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

@Composable
internal fun BigValue(value: String, unit: String, label: String, family: FontFamily, highlight: Boolean) {
    Column {
        // Bottom alignment together with the unit's 7 dp bottom padding lifts the small unit text
        // off the bottom edge of the large value.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = value,
                color = if (highlight) Ink else Muted,
                fontSize = 30.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = family,
            )
            Text(
                text = unit,
                modifier = Modifier.padding(start = 6.dp, bottom = 7.dp),
                color = Muted,
                fontSize = 16.sp,
                fontFamily = family,
            )
        }
        Text(text = label, color = Muted, fontSize = 13.sp, fontFamily = family)
    }
}

@Composable
private fun FooterRow(items: List<Pair<String, String>>, family: FontFamily) {
    // SpaceBetween pushes the first item to the left edge and the last to the right, spreading any
    // middle ones evenly.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        for ((label, value) in items) {
            Column {
                Text(text = label, color = Muted, fontSize = 12.sp, fontFamily = family)
                Text(
                    text = value,
                    color = Ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = family,
                )
            }
        }
    }
}

/** Anchor of the battery-health callout on the seal artwork. */
private const val PACK_X = 0.5f
private const val PACK_Y = 0.5f
/** Anchor of the auxiliary-battery callout on the seal artwork. */
private const val AUX_X = 0.110f
private const val AUX_Y = 0.500f

@Composable
private fun TyreTag(label: String, kpa: Int?, missing: String, family: FontFamily, end: Boolean = false) {
    Column(horizontalAlignment = if (end) Alignment.End else Alignment.Start) {
        Text(text = label, color = Muted, fontSize = 12.sp, fontFamily = family)
        // Example: 250 kPa / 6.894757 = 36.26, which is shown as 36 with the pressure unit.
        val value = when (kpa) {
            null -> missing
            else -> "${myCarTyrePsi(kpa)} " + stringResource(R.string.my_car_pressure_unit)
        }
        Text(
            text = value,
            color = Ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = family,
        )
    }
}

/**
 * A wheel tag docked against the seal image at the point ([fx], [fy]) of [image]. Its left edge
 * sits on that point; with [Alignment.BottomCenter] it is placed above the point, otherwise below.
 */
@Composable
private fun WheelCallout(
    image: Rect,
    fx: Float,
    fy: Float,
    vertical: Alignment,
    content: @Composable () -> Unit,
) {
    // This anchor is in the root Box's coordinates, the same space this Layout is placed in.
    val anchor = image.point(fx, fy)
    // A new policy is built whenever the anchor or the side changes, so a moved image replaces the
    // placement instead of keeping a stale one.
    val measurePolicy = remember(vertical, anchor) {
        MeasurePolicy { measurables, _ ->
            val placeable = measurables.first().measure(Constraints())
            // Reports zero size, so the callout takes no space in the Box. The tag is placed
            // relative to the Layout's origin at the Box's top-left corner.
            layout(0, 0) {
                val y = when (vertical) {
                    // Example: anchor y 72 and a tag 40 px tall put the tag's top at 32, so its
                    // bottom edge touches the anchor.
                    Alignment.BottomCenter -> anchor.y.roundToInt() - placeable.height
                    else -> anchor.y.roundToInt()
                }
                // The x position is the tag's left edge.
                placeable.place(anchor.x.roundToInt(), y)
            }
        }
    }
    Layout(content, measurePolicy = measurePolicy)
}

@Composable
private fun healthBadge(healthPercent: Int?): String? = when {
    healthPercent == null -> null
    healthPercent >= 95 -> stringResource(R.string.my_car_status_strong)
    healthPercent >= 80 -> stringResource(R.string.my_car_status_steady)
    else -> stringResource(R.string.my_car_status_watch)
}

@Composable
private fun cellBadge(spreadMv: Int?): String? = when {
    spreadMv == null -> null
    // 15 mV or less counts as steady; 16 mV already counts as watch.
    spreadMv <= 15 -> stringResource(R.string.my_car_status_steady)
    else -> stringResource(R.string.my_car_status_watch)
}

@Composable
internal fun auxBadge(voltage: Float?): String? = when {
    voltage == null -> null
    // Both ends of 12.4..14.8 count as ok. Example: 12.2 V or 15.0 V gives watch.
    voltage !in 12.4f..14.8f -> stringResource(R.string.my_car_status_watch)
    else -> stringResource(R.string.my_car_status_ok)
}

/**
 * Example: 72.6 with "%" gives "73%". A null or non-finite value gives the placeholder.
 */
private fun whole(value: Float?, missing: String, suffix: String): String =
    wholeNumber(value)?.let { it + suffix } ?: missing

private fun wholeNumber(value: Float?): String? =
    value?.takeIf { it.isFinite() }?.roundToInt()?.toString()

private fun volts(value: Float?, decimals: Int, missing: String): String {
    val text = formatMyCarVolts(value, decimals)
    // This works only because formatMyCarVolts returns exactly this dash for missing values.
    // Example: 12.6 with 2 decimals gives "12.60 V".
    return if (text != "—") "$text V" else missing
}
