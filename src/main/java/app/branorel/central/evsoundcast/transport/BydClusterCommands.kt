/*
 * Integer values passed to the AutoContainer service. SOURCE is sent with every step, and the rest
 * select the cluster action.
 */
package app.branorel.central.evsoundcast.transport

object BydClusterCommands {
    const val SOURCE = 1000

    const val RESTORE_ORIGINAL = 0
    const val PROFILE_10_25 = 31
    const val PROJECTION_FULLSCREEN = 16
    const val CREATE_OR_REFRESH_DISPLAY = 35
    const val PROJECTION_OFF = 18
    const val PREPARE_COMPACT_LAYOUT = 45
    const val RESTORE_NATIVE_LAYOUT = 46
}
