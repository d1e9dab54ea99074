package app.branorel.central.byd

/** Left/right turn-lamp states. */
data class TurnLamps(val left: Boolean, val right: Boolean)
