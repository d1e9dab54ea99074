/*
 * Serializable release notes, one text for the pt-BR key and one English.
 */
package app.branorel.central.platform.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppUpdateReleaseNotes(
    @SerialName("pt-BR") val ptBr: String,
    val en: String,
)
