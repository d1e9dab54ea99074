package app.branorel.central.byd

/** Coarse wheel pressure state. */
enum class TyrePressureState { NORMAL, HIGH, LOW, UNKNOWN }
