/*
 * Describes one vehicle for display: its brand and model, spec rows, tagline, artwork and
 * availability flags, plus an optional unavailableReason string.
 */
package app.branorel.central

data class BranoRelVehicleUi(
    val id: String,
    val brand: String,
    val model: String,
    val specs: List<BranoRelVehicleSpec>,
    val tagline: String = "",
    val artwork: BranoRelVehicleArtwork = BranoRelVehicleArtwork(),
    val soundAvailable: Boolean = true,
    val purchaseAvailable: Boolean = false,
    val downloadAvailable: Boolean = false,
    val updateAvailable: Boolean = false,
    val unavailableReason: String? = null,
) {
    /**
     * Trimming drops the extra space when one part is empty, e.g. brand "" and model "GT" gives
     * "GT".
     */
    val displayName: String get() = "$brand $model".trim()
}
