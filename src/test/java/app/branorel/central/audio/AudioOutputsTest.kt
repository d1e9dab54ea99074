package app.branorel.central.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import app.branorel.central.AdvancedAudioScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h3000dp")
class AudioOutputsTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val tmp = TemporaryFolder()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val manager = AudioOutputManager()

    @After
    fun release() = manager.release()

    /** Robolectric's devices all have id 0; the port handle gets a distinct one. */
    private fun device(type: Int, id: Int): AudioDeviceInfo {
        val d = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
        fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
        val port = field(AudioDeviceInfo::class.java, "mPort").get(d)
        val handle = field(Class.forName("android.media.AudioPort"), "mHandle").get(port)
        field(handle.javaClass, "mId").setInt(handle, id)
        return d
    }

    private fun samplesPreset(): AudioPreset.Samples {
        val dir = tmp.newFolder("v8")
        dir.resolve("manifest.json").writeText("""{"models":[]}""")
        dir.resolve("intake.wav").writeBytes(ByteArray(4))
        dir.resolve("exhaust.wav").writeBytes(ByteArray(4))
        return AudioPreset.Samples("Amostras — v8", dir.path)
    }

    @Test
    fun outputsAreAddedCopiedRoutedPointedAtADeviceAndRemovedOnTheScreen() {
        val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 11)
        val bt = device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, 12)
        shadowOf(context.getSystemService(AudioManager::class.java)).setOutputDevices(listOf(speaker, bt))
        rule.setContent { AdvancedAudioScreen(manager, AudioRouting.outputDevices(context), onRefresh = {}, onClose = {}) }
        repeat(5) { rule.onNodeWithText("+ Adicionar saída (até 4)").performClick() }
        assertEquals(AudioOutputManager.MAX_OUTPUTS, manager.outputs.size)
        repeat(2) { rule.onAllNodesWithText("Remover")[1].performClick() }
        assertEquals(2, manager.outputs.size)
        val extra = manager.outputs[1]

        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        rule.onNodeWithText("Copiar principal").performClick()
        assertEquals(1.5f, extra.gains[4])

        rule.onAllNodesWithText("Mídia ▾")[1].performClick()
        rule.onNodeWithText("Notificação").performClick()
        assertEquals(2, extra.usageIndex)

        rule.onAllNodesWithText("Padrão do sistema ▾")[1].performClick()
        rule.onNodeWithText("Bluetooth (A2DP) — robolectric (ENTRADA)").performClick()
        assertSame(bt, extra.device)
        rule.onNodeWithText("Bluetooth (A2DP) — robolectric ▾").performClick()
        rule.onAllNodesWithText("Padrão do sistema")[0].performClick()
        assertNull(extra.device)

        rule.onNodeWithText("Remover").performClick()
        assertEquals(1, manager.outputs.size)
    }

    @Test
    fun eqAndVoiceLayerMixReachEveryOutputsEngine() {
        manager.setPreset(samplesPreset())
        manager.setEngineConfigs("""{"idle_rpm":900}""", """{"idle_rpm":1000}""")
        manager.setLayerMix(1, -50f, true)
        val added = manager.addOutput()!!
        assertEquals("""{"idle_rpm":900}""", added.engine.engineJson)
        assertEquals(listOf("exhaust", "intake"), manager.voiceLayers.map { it.label }.sorted())
        for (o in manager.outputs) assertEquals(VoiceLayer(manager.voiceLayers[1].label, -40f, true), o.engine.voiceLayers()[1])

        val eq = defaultGlobalEqArray().also { it[6 * 3 + 1] = 6f } // 500 Hz band +6 dB
        manager.applyGlobalEq(eq + 0f)
        added.eq = defaultEqArray().also { it[6 * 3 + 1] = -6f }
        added.applyEq()
        fun gainAt500(o: AudioOutputManager.Output): Float {
            val spectrum = FloatArray(NativeAudioEngine.CURVE_POINTS)
            val curve = FloatArray(NativeAudioEngine.CURVE_POINTS)
            o.engine.analysis(spectrum, curve)
            val i = (0 until NativeAudioEngine.CURVE_POINTS).minBy { abs(20f * Math.pow(1000.0, it / 127.0).toFloat() - 500f) }
            return curve[i]
        }
        assertEquals(6f, gainAt500(manager.primary), 0.5f)
        assertEquals(0f, gainAt500(added), 0.5f)

        manager.resetLayerMix()
        for (o in manager.outputs) assertTrue(o.engine.voiceLayers().all { it.gainDb == 0f && !it.mute })
    }

    @Test
    fun routingFallsBackToTheDefaultWhenADeviceGoesAndPresetsPickDevicesByType() {
        val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 21)
        val bt = device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, 22)
        manager.setPreset(samplesPreset())
        val gains = defaultGains()
        val eq = defaultEqArray()
        manager.applyPreset(
            VehiclePreset("", "", listOf(
                OutputConfig(false, 0, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, gains, eq),
                OutputConfig(true, 1, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, gains, eq),
                OutputConfig(true, 9, AudioDeviceInfo.TYPE_HDMI, gains, eq),
            )),
            listOf(speaker, bt),
        )
        val (primary, second, third) = manager.outputs
        assertTrue(primary.enabled)
        assertSame(speaker, primary.device)
        assertEquals(AudioRouting.USAGES.lastIndex, third.usageIndex)
        assertTrue(third.deviceMissing)
        assertNull(third.device)

        manager.handleDevicesChanged(listOf(speaker))
        assertSame(speaker, primary.device)
        assertNull(second.device)
        assertTrue(second.deviceMissing)
        second.deviceId = speaker.id
        assertSame(speaker, second.device)
        assertFalse(second.deviceMissing)
        second.deviceId = 99
        assertNull(second.device)

        manager.applyPreset(VehiclePreset("", "", listOf(OutputConfig(true, 0, -1, gains, eq))), emptyList())
        assertEquals(listOf(-1), manager.snapshotOutputs().map { it.deviceType })
    }
}
