/*
 * Serializable wrapper that holds an optional manifest string, null by default.
 */
package app.branorel.central.platform.update

import kotlinx.serialization.Serializable

@Serializable
data class AppUpdateManifestEnvelope(
    val manifest: String? = null,
)
