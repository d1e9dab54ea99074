/*
 * Holds nullable artwork keys, one primary and one fallback per role. keyFor picks the primary key
 * for a role and fallbackKeyFor picks the fallback key. Both branch on the role the same way.
 */
package app.branorel.central

data class BranoRelVehicleArtwork(
    val hero: String? = null,
    val thumbnail: String? = null,
    val brandLogo: String? = null,
    val modelLogo: String? = null,
    val backdrop: String? = null,
    val fallbackHero: String? = null,
    val fallbackThumbnail: String? = null,
    val fallbackBrandLogo: String? = null,
    val fallbackModelLogo: String? = null,
    val fallbackBackdrop: String? = null
) {
    fun keyFor(role: BranoRelVehicleArtworkRole): String? = when (role) {
        BranoRelVehicleArtworkRole.Hero -> hero
        // Only Thumbnail borrows another field: when thumbnail is null it returns hero. Every
        // other role returns its own field or null.
        BranoRelVehicleArtworkRole.Thumbnail -> thumbnail ?: hero
        BranoRelVehicleArtworkRole.BrandLogo -> brandLogo
        BranoRelVehicleArtworkRole.ModelLogo -> modelLogo
        BranoRelVehicleArtworkRole.Backdrop -> backdrop
    }

    /**
     * Mirrors keyFor over the fallback fields only, so primary and fallback keys are never mixed
     * in one lookup.
     */
    fun fallbackKeyFor(role: BranoRelVehicleArtworkRole): String? = when (role) {
        BranoRelVehicleArtworkRole.Hero -> fallbackHero
        BranoRelVehicleArtworkRole.Thumbnail -> fallbackThumbnail ?: fallbackHero
        BranoRelVehicleArtworkRole.BrandLogo -> fallbackBrandLogo
        BranoRelVehicleArtworkRole.ModelLogo -> fallbackModelLogo
        BranoRelVehicleArtworkRole.Backdrop -> fallbackBackdrop
    }
}
