/*
 * The garage's sections. Home leaves the garage; the others are the tabs of its navigation. Each
 * carries the name that usage monitoring accepts for "menu.opened" and the glyph its navigation
 * item draws.
 */
package app.branorel.central

internal enum class BranoRelGarageDestination(
    val menuValue: String,
    val glyph: GarageGlyphType,
) {
    Home("home", GarageGlyphType.Home),
    Cars("cars", GarageGlyphType.Car),
    MyCar("my_car", GarageGlyphType.Info),
    Displays("displays", GarageGlyphType.Cluster),
    Settings("settings", GarageGlyphType.Sliders),
    About("about", GarageGlyphType.Info),
}
