package com.branorel.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Every content description on screen, joined: what the dashboards tell a reader. */
internal fun SemanticsNodeInteractionsProvider.descriptions(): String =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ContentDescription))
        .fetchSemanticsNodes()
        .flatMap { it.config[SemanticsProperties.ContentDescription] }
        .joinToString(" | ")

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class DashboardsTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val readings = BranoRelTelemetry(
        speedKmh = 87f,
        rpm = 6100f,
        engineLoad = 0.42f,
        powerKw = 55f,
        gear = "D",
        shiftUpRpm = 6000f,
        shiftDownRpm = 2500f,
    )

    @Test
    fun sportDashboardShowsTheReadingsAndUpshiftAdvice() {
        rule.setContent { Box(Modifier.size(1200.dp, 600.dp)) { BranoRelSportDashboard(readings) } }
        val text = rule.descriptions()
        assertTrue(text, text.contains("Velocidade 87 km/h"))
        assertTrue(text, text.contains("6,100 rpm"))
        assertTrue(text, text.contains("engine load 42%"))
        assertTrue(text, text.contains("SHIFT ↑"))
    }

    @Test
    fun everySimpleDashboardShowsTheSpeed() {
        val dashboards: List<@Composable () -> Unit> = listOf(
            { SimpleDashboard2(readings) },
            { SimpleDashboard3(readings) },
            { SimpleDashboard4(readings) },
            { SimpleDashboard5(readings) },
            { SimpleDashboard6(readings) },
        )
        val shown = mutableIntStateOf(0)
        rule.setContent { Box(Modifier.size(1200.dp, 600.dp)) { dashboards[shown.intValue]() } }
        dashboards.indices.forEach { index ->
            rule.runOnIdle { shown.intValue = index }
            val text = rule.descriptions()
            assertTrue("dashboard ${index + 2}: $text", text.contains("87"))
        }
    }
}
