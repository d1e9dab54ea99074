/*
 * One skin the registry can show: its id (the package folder and skin.json id) and the name to
 * display for it.
 */
package app.branorel.central.webskin

data class BundledWebSkin(
    val id: String,
    val name: String,
)
