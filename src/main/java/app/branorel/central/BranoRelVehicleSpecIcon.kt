/*
 * Chooses the icon a spec row shows; specs fall back to Other.
 */
package app.branorel.central

enum class BranoRelVehicleSpecIcon {
    Engine,
    Displacement,
    Aspiration,
    Power,
    TopSpeed,
    Gears,
    Drivetrain,
    Other,
}
