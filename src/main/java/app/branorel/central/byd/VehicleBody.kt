/*
 * Immutable snapshot of body state. Each flag is nullable, so an unseen value stays distinct from
 * false. Each tyre starts as a reading with no pressure and an UNKNOWN state. Because every field
 * is a val, a new value means making a new snapshot.
 */
package app.branorel.central.byd

/**
 * Snapshot of all body/comfort/cabin property areas (doors, lights, belts,
 * tyres). Null fields = value not yet seen or unsupported. Pure data — no
 * Android dependencies.
 *
 * [doorOpen] is the aggregated "any door ajar" flag; [doors] keeps the
 * per-door breakdown.
 */
data class VehicleBody(
    val doors: DoorStates = DoorStates(),
    val turnLeft: Boolean? = null,
    val turnRight: Boolean? = null,
    val lowBeam: Boolean? = null,
    val highBeam: Boolean? = null,
    val fogLights: Boolean? = null,
    val parkingBrake: Boolean? = null,
    val seatbeltFastened: Boolean? = null,        // driver belt
    val passengerSeatbeltFastened: Boolean? = null,
    val tyreFrontLeft: TyreReading = TyreReading(),
    val tyreFrontRight: TyreReading = TyreReading(),
    val tyreRearLeft: TyreReading = TyreReading(),
    val tyreRearRight: TyreReading = TyreReading(),
) {
    /**
     * This is computed from doors on every read, so it can never drift from them. It is declared
     * outside the constructor, so equals and copy ignore it.
     */
    val doorOpen: Boolean? get() = doors.anyOpen()
}
