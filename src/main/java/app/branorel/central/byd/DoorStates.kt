/*
 * Holds open states for four doors, the hood and the trunk, each null when unreported.
 */
package app.branorel.central.byd

data class DoorStates(
    val frontLeft: Boolean? = null,
    val frontRight: Boolean? = null,
    val rearLeft: Boolean? = null,
    val rearRight: Boolean? = null,
    val hood: Boolean? = null,
    val trunk: Boolean? = null,
) {
    fun anyOpen(): Boolean? {
        val all = listOf(frontLeft, frontRight, rearLeft, rearRight, hood, trunk)
        // The result is unknown only when nothing was reported; a single false gives false.
        if (all.all { it == null }) return null
        return all.any { it == true }
    }
}
