package app.branorel.central.cluster

import app.branorel.central.evsoundcast.projection.ClusterDashboard

/** One gallery card: a dashboard together with its skin's details. */
internal data class SkinCard(
    val dashboard: ClusterDashboard,
    val skinId: String,
    val name: String,
    val pendingDownload: Boolean = false,
    val updateAvailable: Boolean = false,
    // download size in bytes, null when unknown
    val sizeBytes: Long? = null,
    val categoryIds: List<String> = emptyList(),
)
