/*
 * Holds metadata for one published content package, serializable with kotlinx.serialization.
 */
package app.branorel.central.platform.library

import kotlinx.serialization.Serializable

@Serializable
data class PublishedPackage(
    val productVersionId: String,
    val contentVersion: String,
    val packageId: String,
    val packageHash: String,
    val packageFormat: String,
    val packageSchemaVersion: String,
    val minimumCentralVersion: Int,
    val maximumCentralVersion: Int? = null,
    val sizeBytes: Long,
    val publishedAt: String? = null
)
