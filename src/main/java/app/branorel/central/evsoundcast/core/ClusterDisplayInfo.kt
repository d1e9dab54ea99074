/*
 * Describes one display by its id, name, pixel size and flag bits.
 */
package app.branorel.central.evsoundcast.core

data class ClusterDisplayInfo(
    val displayId: Int,
    val name: String,
    val width: Int,
    val height: Int,
    val flags: Int
)
