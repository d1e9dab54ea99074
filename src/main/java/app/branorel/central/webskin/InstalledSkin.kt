/*
 * Serializable record of one installed skin: its identifiers, content version, package hash,
 * supported Central version range and wrappedDek string.
 */
package app.branorel.central.webskin

import kotlinx.serialization.Serializable

/**
 * maximumCentralVersion may be left out of the input; it then decodes as null.
 */
@Serializable
internal data class InstalledSkin(
    val skinId: String,
    val name: String,
    val packageId: String,
    val productId: String,
    val productVersionId: String,
    val contentVersion: String,
    val packageHash: String,
    val minimumCentralVersion: Int,
    val maximumCentralVersion: Int? = null,
    val wrappedDek: String,
)
