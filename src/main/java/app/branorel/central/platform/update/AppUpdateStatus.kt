/*
 * Stages of an app update, from checking through download to install, or failure.
 */
package app.branorel.central.platform.update

enum class AppUpdateStatus {
    IDLE,
    CHECKING,
    CURRENT,
    AVAILABLE,
    DOWNLOADING,
    READY_TO_INSTALL,
    FAILED,
}
