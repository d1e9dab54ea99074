/*
 * Gear positions, each carrying a one-character display symbol, with UNKNOWN showing a dash.
 */
package com.branorel.ui

enum class BranoRelGearPosition(
    val symbol: String,
) {
    PARK("P"),
    REVERSE("R"),
    NEUTRAL("N"),
    DRIVE("D"),
    UNKNOWN("—"),
}
