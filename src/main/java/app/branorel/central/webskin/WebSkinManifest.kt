/*
 * Describes a skin package: identity, entry file, canvas size, colors and settings.
 */
package app.branorel.central.webskin

data class WebSkinManifest(
    val id: String,
    val name: String,
    val version: String,
    val author: String?,
    val entry: String,
    val canvasWidth: Int,
    val canvasHeight: Int,
    val colors: WebSkinColors,
    val settings: WebSkinSettings,
) {
    /**
     * Built from id and entry under the skins origin that the asset resolver serves.
     */
    val entryUrl: String
        get() = "${WebSkinContract.ORIGIN}skins/$id/$entry"
}
