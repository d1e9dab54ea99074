package app.branorel.central

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.unit.dp
import app.branorel.central.audio.EngineParams
import app.branorel.central.byd.CarSample
import app.branorel.central.byd.GearPosition
import app.branorel.central.telemetry.TelemetryKind
import com.branorel.ui.BranoRelDataSource
import com.branorel.ui.BranoRelGearPosition
import com.branorel.ui.BranoRelSignalQuality
import com.branorel.ui.BranoRelSportDashboard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class DashboardTelemetryTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val engine = EngineParams.parse("{}")!!

    @Test
    fun computedTelemetryDrivesTheDashboard() {
        val telemetry = TelemetryComputer().compute(
            CarSample(87f, 0.5f, 0f), null, null, GearPosition.DRIVE, null, null, false,
            6100f, 3, 0.42f, 0.42f, 0.05f,
        )
        val shown = telemetry.toBranoRelTelemetry(engine, source = TelemetryKind.VEHICLE_API.toBranoRelDataSource())
        assertEquals(BranoRelDataSource.VEHICLE, shown.source)
        rule.setContent { Box(Modifier.size(1200.dp, 600.dp)) { BranoRelSportDashboard(shown) } }
        val text = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ContentDescription))
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.ContentDescription] }.joinToString(" | ")
        assertTrue(text, text.contains("Velocidade 87 km/h"))
        assertTrue(text, text.contains("6,100 rpm"))
        assertTrue(text, text.contains("engine load 42%"))
    }

    @Test
    fun gearLeverAndShiftBandMapping() {
        val drive = Telemetry(gearPosition = GearPosition.DRIVE, gearVirtual = 0).toBranoRelTelemetry(engine, effectiveUpshiftRpm = Float.NaN)
        assertEquals("1", drive.gear)
        assertEquals(BranoRelGearPosition.DRIVE, drive.gearPosition)
        assertEquals(6500f, drive.shiftUpRpm!!, 0f)
        assertEquals(2800f, drive.shiftDownRpm!!, 0f)
        val kickdown = Telemetry(gearPosition = GearPosition.DRIVE, gearVirtual = 4, kickdown = true).toBranoRelTelemetry(engine)
        assertEquals("4", kickdown.gear)
        assertEquals(7300f, kickdown.shiftUpRpm!!, 0f)
        val park = Telemetry(gearPosition = GearPosition.PARK).toBranoRelTelemetry(engine, effectiveDownshiftRpm = 2000f)
        assertEquals("P", park.gear)
        assertNull(park.shiftUpRpm)
        assertNull(park.shiftDownRpm)
        val unknown = Telemetry().toBranoRelTelemetry(engine)
        assertEquals("—", unknown.gear)
        assertEquals(BranoRelSignalQuality.UNKNOWN, unknown.gearPositionQuality)
    }

    @Test
    fun realReadingsWinOverEstimates() {
        val computer = TelemetryComputer()
        val real = computer.compute(CarSample(50f, 0.95f, 0f), 2400f, 4, GearPosition.DRIVE, 80f, 3.5f, true, 5000f, 2, 0.6f, -0.3f, 0.05f)
        assertEquals(2400f, real.rpm, 0f)
        assertTrue(real.rpmReal && real.powerReal && real.powerUnitHp && real.inclineAvailable && real.kickdown && real.overrun)
        assertEquals(80f, real.powerKw, 0f)
        assertEquals(3.5f, real.inclineDeg, 0f)
        val estimated = TelemetryComputer().compute(CarSample(50f, 0.2f, 0f), null, null, null, null, null, false, 3000f, 2, 1.4f, 0.1f, 0.05f)
        assertEquals(3000f, estimated.rpm, 0f)
        assertFalse(estimated.rpmReal || estimated.powerReal || estimated.inclineAvailable || estimated.kickdown || estimated.overrun)
        assertEquals(1f, estimated.load, 0f)
        assertTrue(estimated.powerKw > 0f)
    }
}
