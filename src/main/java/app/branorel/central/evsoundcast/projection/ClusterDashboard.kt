/*
 * Builds the dashboards the cluster can open from web skins, and turns stored names back into
 * dashboards. Each name is `WEB_` plus the upper-cased skin id with hyphens turned into
 * underscores. On reading, an old name is first rewritten through the rename table. The name is
 * then parsed back into a skin id that must match the skin id pattern. The app's built-in Compose
 * dashboards (BuiltInDashboards) are dashboards too: named `DIAL_…` after their "dial-…" id.
 */
package app.branorel.central.evsoundcast.projection

import app.branorel.central.BuiltInDashboards
import app.branorel.central.DashboardSkinSpec
import app.branorel.central.webskin.WebSkinAvailability
import app.branorel.central.webskin.WebSkinCatalog
import app.branorel.central.webskin.WebSkinContract

/**
 * Painel que o cluster abre.
 *
 * A lista é derivada do catálogo bundled. Os nomes têm a forma `WEB_{ID_DO_SKIN}`; nomes
 * persistidos de skins renomeados são normalizados para os nomes atuais na leitura.
 */
class ClusterDashboard private constructor(
    val name: String,
    val id: String,
    val label: String,
) {
    /**
     * Equality and hash use only `name`. Two dashboards with the same name but different labels
     * count as the same entry.
     */
    override fun equals(other: Any?): Boolean = other is ClusterDashboard && other.name == name
    override fun hashCode(): Int = name.hashCode()
    override fun toString(): String = name

    companion object {
        val entries: List<ClusterDashboard> = WebSkinCatalog.bundledSkins.map { skin ->
            forWebSkin(skin.id, skin.name)
        }

        /**
         * Maps each old skin id's web name to its new one, so renamed skins saved under an old
         * name still resolve.
         */
        private val renamedNames = WebSkinCatalog.RENAMED_SKIN_IDS.entries.associate {
            webName(it.key) to webName(it.value)
        }

        /**
         * Example: "neon-blue" becomes "WEB_NEON_BLUE".
         */
        private fun webName(skinId: String): String =
            "WEB_" + skinId.uppercase().replace('-', '_')

        fun forWebSkin(skinId: String, displayName: String): ClusterDashboard =
            ClusterDashboard(
                name = webName(skinId),
                id = WebSkinCatalog.dashboardId(skinId),
                label = displayName,
            )

        /** Example: "dial-sport" becomes "DIAL_SPORT". */
        fun forBuiltIn(spec: DashboardSkinSpec): ClusterDashboard =
            ClusterDashboard(name = spec.id.uppercase().replace('-', '_'), id = spec.id, label = spec.label)

        /**
         * Unlike valueOf, this takes any id that matches the pattern, even one not in `entries`.
         * The label comes from WebSkinAvailability. A null or malformed name gives null, not an
         * exception.
         */
        fun fromPersisted(name: String?): ClusterDashboard? {
            if (name == null) return null
            val normalized = renamedNames[name] ?: name
            BuiltInDashboards.firstOrNull { forBuiltIn(it).name == normalized }?.let { return forBuiltIn(it) }
            val skinId = skinIdFromPersistedName(normalized) ?: return null
            return forWebSkin(skinId, WebSkinAvailability.displayName(skinId))
        }

        private fun skinIdFromPersistedName(name: String): String? {
            if (!name.startsWith("WEB_")) return null
            // Reverses webName: "WEB_NEON_BLUE" gives "neon-blue". Case is lost, and any
            // underscore becomes a hyphen.
            val skinId = name.removePrefix("WEB_").lowercase().replace('_', '-')
            return skinId.takeIf { WebSkinContract.SKIN_ID_PATTERN.matches(it) }
        }

        /**
         * Only accepts names in the bundled `entries`, after renaming. Anything else throws
         * IllegalArgumentException.
         */
        fun valueOf(name: String): ClusterDashboard {
            val normalized = renamedNames[name] ?: name
            return entries.firstOrNull { it.name == normalized }
                ?: throw IllegalArgumentException("dashboard desconhecido: $name")
        }
    }
}
