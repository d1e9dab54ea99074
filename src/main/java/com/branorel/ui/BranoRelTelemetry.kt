/*
 * Holds one immutable snapshot of vehicle telemetry: speed, rpm, engine load, power and gear are
 * required, and every other reading defaults to null, false, zero or UNKNOWN when no value is
 * supplied.
 */
package com.branorel.ui

/**
 * The rpmQuality default is computed from rpmIsVirtual, which is declared before it: leaving both
 * out gives ESTIMATED, and passing rpmIsVirtual = false gives REAL. A data-class copy(rpmIsVirtual
 * = false) keeps the old rpmQuality rather than recomputing it. Equality compares every field,
 * sampleTimeMillis included, so two samples with the same readings but different times are not
 * equal.
 */
data class BranoRelTelemetry(
    val speedKmh: Float,
    val rpm: Float,
    val engineLoad: Float,
    val powerKw: Float,
    val gear: String,
    val shiftUpRpm: Float? = null,
    val shiftDownRpm: Float? = null,
    val rpmIsVirtual: Boolean = true,
    val sampleTimeMillis: Long = 0L,
    val batteryTemperatureC: Float? = null,
    val gearVirtual: Int? = null,
    val gearPosition: BranoRelGearPosition = BranoRelGearPosition.UNKNOWN,
    val gearPositionQuality: BranoRelSignalQuality = BranoRelSignalQuality.UNKNOWN,
    val rpmQuality: BranoRelSignalQuality =
        if (rpmIsVirtual)
            BranoRelSignalQuality.ESTIMATED
        else
            BranoRelSignalQuality.REAL,
    val powerQuality: BranoRelSignalQuality = BranoRelSignalQuality.UNKNOWN,
    val throttle: Float? = null,
    val brake: Float? = null,
    val signedLoad: Float? = null,
    val torqueNm: Float? = null,
    val kickdown: Boolean = false,
    val shifting: Boolean = false,
    val overrun: Boolean = false,
    val inclineDeg: Float? = null,
    val socPercent: Float? = null,
    val rangeKm: Float? = null,
    val odometerKm: Float? = null,
    val driveModeFromVehicle: Boolean = false,
    val source: BranoRelDataSource = BranoRelDataSource.UNKNOWN,
    val doorOpen: Boolean? = null,
    val turnLeft: Boolean? = null,
    val turnRight: Boolean? = null,
    val lowBeam: Boolean? = null,
    val highBeam: Boolean? = null,
    val fogLights: Boolean? = null,
    val parkingBrake: Boolean? = null,
    val seatbeltFastened: Boolean? = null,
    val tyreFlKpa: Int? = null,
    val tyreFrKpa: Int? = null,
    val tyreRlKpa: Int? = null,
    val tyreRrKpa: Int? = null,
    val tripKm: Float? = null,
    val tripBKm: Float? = null,
    val clock: String? = null,
    val batteryHealthPercent: Int? = null,
    val cellMinVolts: Float? = null,
    val cellMaxVolts: Float? = null,
    val auxBatteryVolts: Float? = null
)
