/*
 * Lists the five roles that BranoRelVehicleArtwork maps to keys in keyFor and fallbackKeyFor.
 */
package app.branorel.central

enum class BranoRelVehicleArtworkRole {
    Hero,
    Thumbnail,
    BrandLogo,
    ModelLogo,
    Backdrop
}
