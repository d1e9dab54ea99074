package app.branorel.central.audio

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresetsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun preset(idle: Int) = VehiclePreset(
        engineBaseJson = """{"idle_rpm":$idle}""",
        engineSportJson = """{"idle_rpm":${idle + 100}}""",
        outputs = listOf(
            OutputConfig(true, 0, -1, defaultGains(), defaultEqArray()),
            OutputConfig(false, 2, 8, defaultGains().also { it[4] = 1.5f }, defaultEqArray().also { it[1] = -6f }),
        ),
        globalEq = defaultGlobalEqArray().also { it[4] = 3f },
        voiceLayers = listOf(VoiceLayer("intake", -12f, false), VoiceLayer("exhaust", 0f, true)),
    )

    @Test
    fun presetJsonRoundTripKeepsEveryPart() {
        val text = preset(800).toJson("Track", "V8")
        assertEquals("Track", VehiclePreset.nameOf(text))
        val back = VehiclePreset.fromJson(text)!!
        assertEquals(800, EngineParams.parse(back.engineBaseJson)!!.idleRpm.toInt())
        assertEquals(900, EngineParams.parse(back.engineSportJson)!!.idleRpm.toInt())
        assertArrayEquals(preset(800).globalEq, back.globalEq, 0f)
        assertEquals(preset(800).voiceLayers, back.voiceLayers)
        val out = back.outputs[1]
        assertEquals(listOf(false, 2, 8), listOf(out.enabled, out.usageIndex, out.deviceType))
        assertArrayEquals(preset(800).outputs[1].gains, out.gains, 0f)
        assertArrayEquals(preset(800).outputs[1].eq, out.eq, 0f)
    }

    @Test
    fun brokenOrPartialPresetsFallBackToDefaults() {
        assertNull(VehiclePreset.fromJson("not json"))
        val p = VehiclePreset.fromJson("""{"globalEq":[1,2],"outputs":[{"eq":[1]}]}""")!!
        assertEquals("", p.engineBaseJson)
        assertArrayEquals(defaultGlobalEqArray(), p.globalEq, 0f)
        assertArrayEquals(defaultEqArray(), p.outputs.single().eq, 0f)
        assertTrue(p.outputs.single().enabled)
        assertEquals(1, VehiclePreset.fromJson("{}")!!.outputs.size)
    }

    @Test
    fun userPresetsAreSavedListedLoadedAndDeletedPerVehicle() {
        val key = PresetStore.vehicleKey(AudioPreset.EngProfile("BMW i4 (M50)", "/x"))
        assertEquals("BMW_i4__M50_", key)
        assertTrue(PresetStore.save(context, key, "Rua", "BMW i4", preset(700)))
        assertTrue(PresetStore.save(context, key, "Pista/2", "BMW i4", preset(950)))
        assertEquals(listOf("Pista/2", "Rua"), PresetStore.list(context, key))
        assertEquals(emptyList<String>(), PresetStore.list(context, "other"))
        assertEquals(950f, EngineParams.parse(PresetStore.load(context, key, "Pista/2")!!.engineBaseJson)!!.idleRpm)
        assertTrue(PresetStore.delete(context, key, "Rua"))
        assertNull(PresetStore.load(context, key, "Rua"))
        assertFalse(PresetStore.delete(context, key, "Rua"))
        assertEquals(listOf("Pista/2"), PresetStore.list(context, key))
    }

    @Test
    fun lastChoicesAndAutoStartPersist() {
        PresetStore.setLastVehicleKey(context, "V8")
        PresetStore.setLastPresetName(context, "V8", "Rua")
        PresetStore.setLastModelPresetName(context, "V8", "Street")
        PresetStore.setAutoStartSound(context, true)
        assertEquals("V8", PresetStore.lastVehicleKey(context))
        assertEquals("Rua", PresetStore.lastPresetName(context, "V8"))
        assertEquals("Street", PresetStore.lastModelPresetName(context, "V8"))
        assertTrue(PresetStore.autoStartSound(context))
        PresetStore.setLastPresetName(context, "V8", null)
        assertNull(PresetStore.lastPresetName(context, "V8"))
    }
}
