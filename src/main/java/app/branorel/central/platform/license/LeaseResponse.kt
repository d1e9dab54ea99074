/*
 * Serializable response holding the issued lease as a single string.
 */
package app.branorel.central.platform.license

import kotlinx.serialization.Serializable

@Serializable
data class LeaseResponse(
    val lease: String,
)
