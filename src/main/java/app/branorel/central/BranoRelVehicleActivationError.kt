/*
 * Pairs a required, non-null vehicle id string with a required, non-null message string.
 */
package app.branorel.central

data class BranoRelVehicleActivationError(
    val vehicleId: String,
    val message: String
)
