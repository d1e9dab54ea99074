/*
 * What the app and the shell-side ADAS daemon agree on: the daemon's Binder name, interface and
 * read transaction, the ready broadcast, the one instrument property the daemon may read for the
 * app (the ADAS pane's visibility, whose value 1 is the OEM original), and the only CAN frames the
 * proxy may send for ADAS: the hide sequence and the restore frame that puts the value 1 back.
 */
package app.branorel.central.evsoundcast.adas

object AdasProxyContract {
    const val SERVICE_NAME = "branorel_adas_proxy"
    const val INTERFACE_DESCRIPTOR = "app.branorel.central.cluster.IAdasProxy"
    const val TRANSACTION_GET_INT = 2
    const val READY_ACTION = "app.branorel.central.cluster.ADAS_PROXY_CONNECTED"

    /** The instrument property behind the frame "23,50,…" (message 0x2350). */
    const val ADAS_PANE_PROPERTY = 0x2350

    const val RESTORE_FRAME = "23,50,00,08,01,01"
    val HIDE_SEQUENCE = listOf("23,50,00,08,01,00")

    fun isAllowedProperty(property: Int): Boolean = property == ADAS_PANE_PROPERTY

    fun isAllowedFrame(frame: String): Boolean = frame == RESTORE_FRAME || frame in HIDE_SEQUENCE
}
