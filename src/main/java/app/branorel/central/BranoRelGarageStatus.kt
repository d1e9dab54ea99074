/*
 * Carries a garage snapshot of time, temperature and three connection flags, each null when
 * unknown.
 */
package app.branorel.central

data class BranoRelGarageStatus(
    val time: String? = null,
    val temperature: String? = null,
    val bluetoothConnected: Boolean? = null,
    val wifiConnected: Boolean? = null,
    val mobileConnected: Boolean? = null
)
