package app.branorel.central

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import app.branorel.central.audio.EngineParams
import app.branorel.central.audio.NativeAudioEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2000dp")
class EngineEditorTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val engine = NativeAudioEngine()

    @After
    fun release() = engine.release()

    private fun sliders() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))

    @Test
    fun editsBaseAndSportWithLiveValuesAppliesResetsAndCloses() {
        val factory = EngineParams.parse("""{"idle_rpm":750,"gear_ratios":[60,30]}""")!!
        var resets = 0
        var closed = false
        rule.setContent {
            EngineEditor(
                initialBase = factory,
                initialSport = factory,
                live = EngineLive(rpm = { 3210f }, speedKmh = { 88f }, throttle = { 0.42f }),
                onApply = { b, s -> engine.setEngineConfigs(b, s) },
                onReset = { resets++ },
                onClose = { closed = true },
            )
        }
        rule.onNodeWithText("3210").assertExists()
        rule.onNodeWithText("42 %").assertExists()
        // first slider: idle speed
        sliders()[0].performSemanticsAction(SemanticsActions.SetProgress) { it(1000f) }
        rule.waitForIdle()
        assertEquals(1000f, EngineParams.parse(engine.engineJson!!)!!.idleRpm)
        assertEquals(750f, EngineParams.parse(engine.engineSportJson!!)!!.idleRpm)
        assertEquals(listOf(60f, 30f), EngineParams.parse(engine.engineJson!!)!!.gearRatios)

        rule.onNodeWithText("SPORT").performClick()
        sliders()[1].performSemanticsAction(SemanticsActions.SetProgress) { it(9000f) }
        rule.waitForIdle()
        assertEquals(9000f, EngineParams.parse(engine.engineSportJson!!)!!.redlineRpm)
        assertEquals(1000f, EngineParams.parse(engine.engineJson!!)!!.idleRpm)

        // gear count (the sixth slider): the engine gets the count and top speed in place of ratios
        sliders()[5].performSemanticsAction(SemanticsActions.SetProgress) { it(4f) }
        rule.waitForIdle()
        assertEquals(4, EngineParams.parse(engine.engineSportJson!!)!!.gearCount)

        rule.onNodeWithText("Padrão").performClick()
        rule.onNodeWithText("OK").performClick()
        rule.waitForIdle()
        assertTrue(closed)
        assertEquals(1, resets)
    }
}
