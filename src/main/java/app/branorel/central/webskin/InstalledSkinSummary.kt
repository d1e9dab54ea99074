/*
 * Serializable record naming an installed skin by id, content version, package id and package
 * hash.
 */
package app.branorel.central.webskin

import kotlinx.serialization.Serializable

@Serializable
data class InstalledSkinSummary(
    val skinId: String,
    val contentVersion: String,
    val packageId: String,
    val packageHash: String,
)
