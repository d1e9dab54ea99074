/*
 * Immutable snapshot of update progress; the defaults describe idle with no update, a hidden
 * dialog, zero bytes and no error.
 */
package app.branorel.central.platform.update

data class AppUpdateUiState(
    val status: AppUpdateStatus = AppUpdateStatus.IDLE,
    val update: VerifiedAppUpdate? = null,
    val dialogVisible: Boolean = false,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val error: String? = null,
    val needsInstallPermission: Boolean = false,
)
