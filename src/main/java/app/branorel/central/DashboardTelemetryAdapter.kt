/*
 * Converts a vehicle telemetry snapshot into the dashboard's BranoRelTelemetry record. It maps the
 * gear enum to a UI gear and a display label, tags rpm, power and gear with a signal quality,
 * turns non-finite optional readings into null, and derives shift target RPMs from engine
 * parameters. The companion mapping turns a TelemetryKind into the data source that callers can
 * pass as source. The timestamp comes from the injected nowMillis, which defaults to elapsed
 * realtime.
 */
package app.branorel.central

import android.os.SystemClock
import app.branorel.central.audio.EngineParams
import app.branorel.central.byd.DriveMode
import app.branorel.central.byd.GearPosition
import app.branorel.central.telemetry.TelemetryKind
import com.branorel.ui.BranoRelDataSource
import com.branorel.ui.BranoRelGearPosition
import com.branorel.ui.BranoRelSignalQuality
import com.branorel.ui.BranoRelTelemetry
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

fun Telemetry.toBranoRelTelemetry(
    params: EngineParams?,
    effectiveUpshiftRpm: Float? = null,
    effectiveDownshiftRpm: Float? = null,
    nowMillis: () -> Long = { SystemClock.elapsedRealtime() },
    source: BranoRelDataSource = BranoRelDataSource.UNKNOWN,
): BranoRelTelemetry {
    val driveSelected = gearPosition == GearPosition.DRIVE
    val mappedGear = when (gearPosition) {
        GearPosition.PARK -> BranoRelGearPosition.PARK
        GearPosition.REVERSE -> BranoRelGearPosition.REVERSE
        GearPosition.NEUTRAL -> BranoRelGearPosition.NEUTRAL
        GearPosition.DRIVE -> BranoRelGearPosition.DRIVE
        GearPosition.UNKNOWN, null -> BranoRelGearPosition.UNKNOWN
    }
    // A gearVirtual of zero or below is shown as gear 1, so the Drive label is never "0" or
    // negative; for example, -2 becomes "1".
    val virtualGearNumber = gearVirtual.coerceAtLeast(1)
    val mappedGearLabel = when (gearPosition) {
        GearPosition.DRIVE -> virtualGearNumber.toString()
        GearPosition.PARK -> "P"
        GearPosition.REVERSE -> "R"
        GearPosition.NEUTRAL -> "N"
        GearPosition.UNKNOWN, null -> "—"
    }
    // Shift targets are only reported while driving with known engine parameters.
    val activeDrive = driveSelected && params != null
    // An override that is NaN, infinite, zero or negative is discarded in favour of
    // params.upshiftRpm, and the result is null when params is absent.
    val effectiveUpshiftRpm = effectiveUpshiftRpm
        ?.takeIf { it.isFinite() && it > 0f }
        ?: params?.upshiftRpm
    // In kickdown the target ignores the upshift and uses redline minus the kickdown margin; for
    // example, 6000 minus 500 gives 5500. The target is then clamped to idle..redline, and it is
    // null unless Drive is active.
    val effectiveTargetRpm = params?.let { p ->
        (if (kickdown) p.redlineRpm - p.kickdownRedlineMarginRpm else effectiveUpshiftRpm)
            ?.coerceIn(p.idleRpm, p.redlineRpm)
    }?.takeIf { activeDrive }
    // Both the valid override and the params fallback are gated by activeDrive, so the band is
    // null outside Drive even when an override is passed.
    val effectiveDownshiftRpm = effectiveDownshiftRpm
        ?.takeIf { it.isFinite() && it > 0f }
        ?.takeIf { activeDrive }
        ?: params?.downshiftRpm?.takeIf { activeDrive }
    return BranoRelTelemetry(
        speedKmh = speedKmh,
        rpm = rpm,
        engineLoad = load,
        powerKw = powerKw,
        rpmIsVirtual = !rpmReal,
        sampleTimeMillis = nowMillis(),
        batteryTemperatureC = batteryTemperatureC,
        gear = mappedGearLabel,
        gearVirtual = virtualGearNumber,
        gearPosition = mappedGear,
        gearPositionQuality = if (gearPosition != null && gearPosition != GearPosition.UNKNOWN) {
            BranoRelSignalQuality.REAL
        } else {
            BranoRelSignalQuality.UNKNOWN
        },
        rpmQuality = if (!rpm.isFinite()) {
            BranoRelSignalQuality.UNKNOWN
        } else if (rpmReal) {
            BranoRelSignalQuality.REAL
        } else {
            BranoRelSignalQuality.ESTIMATED
        },
        powerQuality = if (!powerKw.isFinite()) {
            BranoRelSignalQuality.UNKNOWN
        } else if (powerReal) {
            BranoRelSignalQuality.REAL
        } else {
            BranoRelSignalQuality.ESTIMATED
        },
        throttle = throttle.takeIf { it.isFinite() }?.coerceIn(0f, 1f),
        brake = brake.takeIf { it.isFinite() }?.coerceIn(0f, 1f),
        signedLoad = signedLoad.takeIf { it.isFinite() },
        torqueNm = torqueNm.takeIf { it.isFinite() },
        kickdown = kickdown,
        shifting = shifting,
        overrun = overrun,
        inclineDeg = inclineDeg.takeIf { inclineAvailable && it.isFinite() },
        socPercent = socPercent,
        rangeKm = rangeKm,
        odometerKm = odometerKm,
        driveModeFromVehicle = driveMode != null && driveMode != DriveMode.UNKNOWN,
        source = source,
        doorOpen = body?.doorOpen,
        turnLeft = body?.turnLeft,
        turnRight = body?.turnRight,
        lowBeam = body?.lowBeam,
        highBeam = body?.highBeam,
        fogLights = body?.fogLights,
        parkingBrake = body?.parkingBrake,
        seatbeltFastened = body?.seatbeltFastened,
        tyreFlKpa = body?.tyreFrontLeft?.pressureKpa,
        tyreFrKpa = body?.tyreFrontRight?.pressureKpa,
        tyreRlKpa = body?.tyreRearLeft?.pressureKpa,
        tyreRrKpa = body?.tyreRearRight?.pressureKpa,
        tripKm = tripAKm,
        tripBKm = tripBKm,
        clock = clock,
        batteryHealthPercent = batteryHealthPercent,
        cellMinVolts = cellMinVolts,
        cellMaxVolts = cellMaxVolts,
        auxBatteryVolts = auxBatteryVolts,
        shiftUpRpm = effectiveTargetRpm,
        shiftDownRpm = effectiveDownshiftRpm,
    )
}

/**
 * The when is exhaustive without an else, so a new TelemetryKind will not compile until it is
 * mapped here.
 */
fun TelemetryKind.toBranoRelDataSource(): BranoRelDataSource = when (this) {
    TelemetryKind.VEHICLE_API -> BranoRelDataSource.VEHICLE
    TelemetryKind.GPS -> BranoRelDataSource.GPS
    TelemetryKind.DEMO -> BranoRelDataSource.SIMULATED
}
