package app.branorel.central.byd

import android.app.Application
import android.hardware.bydauto.StandInCar
import androidx.test.core.app.ApplicationProvider
import app.branorel.central.telemetry.VehicleApiProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CarSignalRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun parkedCar() = StandInCar.reset()

    @Test
    fun gearCodesMapToLeverPositions() {
        assertEquals(
            listOf(GearPosition.NEUTRAL, GearPosition.REVERSE, GearPosition.DRIVE, GearPosition.PARK, GearPosition.UNKNOWN),
            listOf(0, 1, 2, 3, 7).map { GearPosition.fromCode(it) },
        )
        StandInCar.remove("gear")
        assertNull(CarApi(app).readGearPosition())
    }

    @Test
    fun powerInHorsepowerIsConvertedToKilowatts() {
        StandInCar.set("power", 100)
        assertEquals(100f, VehicleApiProvider(app).readExtras().powerRealKw!!, 1e-3f)
        StandInCar.set("powerUnit", 3)
        val extras = VehicleApiProvider(app).readExtras()
        assertTrue(extras.unitIsHp)
        assertEquals(73.55f, extras.powerRealKw!!, 1e-3f)
        StandInCar.set("power", 0)
        assertNull(VehicleApiProvider(app).readExtras().powerRealKw)
    }

    @Test
    fun implausibleReadingsBecomeUnavailable() {
        StandInCar.set("soc", 120); StandInCar.set("range", 2500); StandInCar.set("batteryTemp", 81)
        StandInCar.set("health", 101); StandInCar.set("cellMinMv", 1900); StandInCar.set("aux", 5.0)
        StandInCar.remove("tripB")
        val car = CarApi(app)
        assertNull(car.readBatteryPercent())
        assertNull(car.readElecRangeKm())
        assertNull(car.readBatteryTemperatureC())
        val pack = car.readBatteryPack()
        assertNull(pack.healthPercent)
        assertNull(pack.cellMinVolts)
        assertEquals(3.312f, pack.cellMaxVolts!!, 1e-6f)
        assertNull(pack.auxVolts)
        assertEquals(12.3f to null, car.readTrips())

        StandInCar.set("engineCode", "472ZQA"); StandInCar.set("engineRpm", 8000)
        val hybrid = CarApi(app)
        assertEquals(Powertrain.HAS_COMBUSTION, hybrid.powertrain)
        assertNull(hybrid.readRealEngineRpm())
        StandInCar.set("engineRpm", 1850)
        assertEquals(1850f, hybrid.readRealEngineRpm()!!, 0f)
        StandInCar.set("engineCode", "")
        assertNull(CarApi(app).readRealEngineRpm())
    }

    @Test
    fun turnSignalFeatureDecodesBothLamps() {
        assertEquals(
            listOf(TurnLamps(false, false), TurnLamps(true, false), TurnLamps(false, true), TurnLamps(true, true), null, null),
            listOf(0, 1, 2, 3, 4, null).map { BodySignalDecoder.turnSignalLamps(it) },
        )
        StandInCar.set("turn", 2); StandInCar.set("door.6", 1); StandInCar.set("parkBrake", 0); StandInCar.set("belt.2", 0)
        val body = CarApi(app).readBody()
        assertEquals(false, body.turnLeft)
        assertEquals(true, body.turnRight)
        assertEquals(true, body.doors.trunk)
        assertEquals(true, body.doorOpen)
        assertEquals(false, body.parkingBrake)
        assertEquals(true, body.seatbeltFastened)
        assertEquals(false, body.passengerSeatbeltFastened)
    }

    @Test
    fun tyreAndBodyCodesOutsideTheDeviceCodesAreUnknown() {
        assertEquals(230, BodySignalDecoder.pressureKpa(230))
        assertNull(BodySignalDecoder.pressureKpa(TYRE_PRESSURE_MAX_KPA + 1))
        assertEquals(TyrePressureState.LOW, BodySignalDecoder.pressureState(2, 0, 1, 2))
        assertEquals(TyrePressureState.UNKNOWN, BodySignalDecoder.pressureState(9, 0, 1, 2))
        assertNull(BodySignalDecoder.openState(5, 1, 0))
        assertNull(BodySignalDecoder.engaged(1, null, null))
        assertNull(BodySignalDecoder.eitherOn(null, null))
        assertEquals(true, BodySignalDecoder.eitherOn(null, true))
        assertFalse(BodySignalDecoder.eitherOn(false, null)!!)
    }

    @Test
    fun carClockIsFormattedFromEitherShape() {
        assertEquals("07:05", formatCarClock(intArrayOf(2026, 3, 14, 7, 5, 59)))
        assertEquals("23:59", formatCarClock(intArrayOf(23, 59)))
        assertNull(formatCarClock(intArrayOf(2026, 3, 14, 24, 0, 0)))
        assertNull(formatCarClock(intArrayOf(7)))
        StandInCar.set("clock", "18:42")
        assertEquals("18:42", CarApi(app).readClock())
    }
}
