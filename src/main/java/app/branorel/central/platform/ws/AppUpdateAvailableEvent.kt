package app.branorel.central.platform.ws

/** APP 升级可用事件。 */
data class AppUpdateAvailableEvent(
    val version: Int,
    val releaseId: String,
    val channel: String,
    val versionCode: Long,
    val versionName: String,
    val publishedAt: String,
    val emittedAt: String,
)
