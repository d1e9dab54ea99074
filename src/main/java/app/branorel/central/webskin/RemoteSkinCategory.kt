/*
 * Serializable skin category whose string-keyed names map decodes as empty when the field is
 * absent.
 */
package app.branorel.central.webskin

import kotlinx.serialization.Serializable

@Serializable
data class RemoteSkinCategory(
    val id: String,
    val names: Map<String, String> = emptyMap(),
)
