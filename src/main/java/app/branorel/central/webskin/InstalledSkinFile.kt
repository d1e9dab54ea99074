/*
 * Serializable root that holds the installed skins; a missing skins field decodes as an empty
 * list.
 */
package app.branorel.central.webskin

import kotlinx.serialization.Serializable

@Serializable
internal data class InstalledSkinFile(
    val skins: List<InstalledSkin> = emptyList(),
)
