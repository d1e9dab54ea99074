package app.branorel.central.byd

/** One wheel: pressure in kPa and the coarse state. */
data class TyreReading(val pressureKpa: Int? = null, val state: TyrePressureState = TyrePressureState.UNKNOWN)
