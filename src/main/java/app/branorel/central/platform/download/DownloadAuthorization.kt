/*
 * Serializable record of a download's URL, package id and hash, size in bytes and version.
 */
package app.branorel.central.platform.download

import kotlinx.serialization.Serializable

@Serializable
data class DownloadAuthorization(
    val url: String,
    val packageId: String,
    val packageHash: String,
    val sizeBytes: Long,
    val version: String
)
