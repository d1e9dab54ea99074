package app.branorel.central

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.text.font.FontFamily
import app.branorel.central.byd.TyreReading
import app.branorel.central.byd.VehicleBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class MyCarTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun panelShowsTheCarsReadingsAndTheirTrend() {
        val tyre = TyreReading(pressureKpa = 250)
        val telemetry = Telemetry(
            batteryHealthPercent = 97, cellMinVolts = 3.301f, cellMaxVolts = 3.318f, auxBatteryVolts = 12.6f,
            socPercent = 71f, rangeKm = 402f, batteryTemperatureC = 24f,
            body = VehicleBody(tyreFrontLeft = tyre, tyreFrontRight = tyre, tyreRearLeft = tyre, tyreRearRight = tyre),
        )
        var trend: List<MyCarTrendSample> = emptyList()
        rule.setContent {
            val snapshot = telemetry.toMyCarSnapshot()
            trend = rememberMyCarTrend(snapshot)
            MyCarPanel(snapshot, trend, FontFamily.Default)
        }
        rule.waitForIdle()
        for (text in listOf("97", "17 mV", "12.60 V", "3.301 V", "71%", "402 km", "24 °C")) {
            rule.onAllNodesWithText(text).fetchSemanticsNodes().let { assertTrue(text, it.isNotEmpty()) }
        }
        assertEquals(4, rule.onAllNodesWithText("36 psi").fetchSemanticsNodes().size)
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MY_CAR_TREND_SAMPLE_MS))
            rule.mainClock.advanceTimeBy(MY_CAR_TREND_SAMPLE_MS)
        }
        assertTrue(trend.size >= 3)
        assertTrue(trend.all { it.socPercent == 71f && it.rangeKm == 402f })
    }

    @Test
    fun missingReadingsShowAsUnavailable() {
        rule.setContent { MyCarPanel(Telemetry().toMyCarSnapshot(), emptyList(), FontFamily.Default) }
        rule.onNodeWithText("psi", substring = true).assertDoesNotExist()
        assertTrue(rule.onAllNodesWithText("—").fetchSemanticsNodes().size >= 10)
    }

    @Test
    fun trendKeepsTenMinutesOneSamplePerSecond() {
        val snapshot = MyCarSnapshot(socPercent = 50f)
        val one = appendMyCarTrend(emptyList(), 1_000L, snapshot)
        assertSame(one, appendMyCarTrend(one, 1_500L, snapshot))
        val later = appendMyCarTrend(appendMyCarTrend(one, 2_000L, snapshot), 601_500L, snapshot)
        assertEquals(listOf(2_000L, 601_500L), later.map { it.elapsedMs })
        assertEquals(listOf(500L), appendMyCarTrend(later, 500L, snapshot).map { it.elapsedMs })
        val gap = listOf(MyCarTrendSample(1, 1f, null, null), MyCarTrendSample(2, null, null, null), MyCarTrendSample(3, 2f, null, null))
        assertEquals(listOf(listOf(1L to 1f), listOf(3L to 2f)), myCarTrendSeries(gap) { it.socPercent })
    }
}
