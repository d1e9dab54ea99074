/*
 * Holds one remote skin entry decoded by kotlinx.serialization: package reference, hash, size and
 * supported central version range.
 */
package app.branorel.central.webskin

import kotlinx.serialization.Serializable

/**
 * Input may omit maximumCentralVersion and categoryIds because both have defaults, but every other
 * property must be present.
 */
@Serializable
data class RemoteSkinItem(
    val id: String,
    val name: String,
    val version: String,
    val packageId: String,
    val packageHash: String,
    val sizeBytes: Long,
    val minimumCentralVersion: Int,
    val maximumCentralVersion: Int? = null,
    val categoryIds: List<String> = emptyList(),
)
