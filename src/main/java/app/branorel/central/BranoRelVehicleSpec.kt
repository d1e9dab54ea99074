/*
 * Holds one labelled spec row for a vehicle, with an icon that defaults to Other.
 */
package app.branorel.central

data class BranoRelVehicleSpec(
    val id: String,
    val label: String,
    val value: String,
    val icon: BranoRelVehicleSpecIcon = BranoRelVehicleSpecIcon.Other,
)
