/*
 * Names the glyph kinds that GarageGlyph draws.
 */
package app.branorel.central

internal enum class GarageGlyphType {
    Home,
    Car,
    Cluster,
    Sliders,
    Info,
    Bluetooth,
    Wifi,
    Signal,
    Wave,
    Previous,
    Next,
    Engine,
    Piston,
    Turbo,
    Power,
    Gauge,
    Gear,
    Drivetrain,
}
