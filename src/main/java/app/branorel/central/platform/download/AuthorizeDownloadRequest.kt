/*
 * Serializable request naming the activationId and productVersionId a download is asked for.
 */
package app.branorel.central.platform.download

import kotlinx.serialization.Serializable

@Serializable
data class AuthorizeDownloadRequest(
    val activationId: String,
    val productVersionId: String,
)
