package app.branorel.central.audio

import app.branorel.central.telemetry.defaultSimVehicle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineParamsTest {
    @Test
    fun parseFillsDefaultsAndToJsonRoundTrips() {
        assertNull(EngineParams.parse(""))
        assertNull(EngineParams.parse("  "))
        assertNull(EngineParams.parse("[1,2]"))
        val p = EngineParams.parse("""{"idle_rpm":900,"kickdown_recovery_max_upshifts":"3","gear_ratios":[70,40,25]}""")!!
        assertEquals(900f, p.idleRpm)
        assertEquals(3, p.kickdownRecoveryMaxUpshifts)
        assertEquals(7500f, p.redlineRpm)
        assertEquals(listOf(70f, 40f, 25f), p.gearRatios)
        assertEquals(300f, p.topSpeedKmh)
        assertEquals(p, EngineParams.parse(p.toJson()))
        assertEquals(listOf(90f, 55f, 38f, 28f, 22f, 18f), EngineParams.parse("{}")!!.gearRatios)
    }

    @Test
    fun gearsObjectReplacesTheRatios() {
        val p = EngineParams.parse("{}")!!
        val o = JSONObject(p.toJson(4 to 200f))
        assertFalse(o.has("gear_ratios"))
        assertEquals(4, o.getJSONObject("gears").getInt("count"))
        assertEquals(200.0, o.getJSONObject("gears").getDouble("top_speed_kmh"), 0.0)
    }

    @Test
    fun adaptationScalesGearsWithinLimitsAndTakesVehiclePower() {
        val p = EngineParams.parse("""{"gear_ratios":[20,10],"vmax_kmh":200}""")!!
        assertEquals(listOf(25f, 12.5f), p.adaptedForVmax(200f, 160f).gearRatios)
        assertEquals(listOf(60f, 30f), p.adaptedForVmax(250f, 10f).gearRatios)
        assertEquals(listOf(10f, 5f), p.adaptedForVmax(20f, 300f).gearRatios)
        assertEquals(200f, p.adaptedForVmax(200f, 160f).vmaxKmh)
        val car = defaultSimVehicle()
        val a = p.adaptedForVehiclePower(car)
        assertEquals(car.peakPowerKw, a.signedPowerRefKw)
        assertEquals(car.maxRegenKw, a.signedRegenRefKw)
        assertEquals(car.coastRegenKw, a.simCoastRegenKw)
        assertEquals(car.maxRegenKw, a.simBrakeRegenKw)
        assertEquals(p.simMaxPowerKw, a.simMaxPowerKw)
    }
}
