/*
 * Names the glyph kinds for garage drawing; private, so visible only within this file.
 */
package app.branorel.central

private enum class GarageGlyphType {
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
