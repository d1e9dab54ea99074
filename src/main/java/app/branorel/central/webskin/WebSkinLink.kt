/*
 * Classifies telemetry freshness, with each value carrying its wire string.
 */
package app.branorel.central.webskin

enum class WebSkinLink(val wire: String) {
    LIVE("live"),
    STALE("stale"),
    OFFLINE("offline"),
    UNKNOWN("unknown");

    companion object {
        fun of(publishedAtMillis: Long?, nowMillis: Long): WebSkinLink =
            when {
                publishedAtMillis == null -> UNKNOWN
                publishedAtMillis <= 0L -> OFFLINE
                // More than 500 ms since publishing is stale; a non-positive timestamp is checked
                // first and means offline.
                nowMillis - publishedAtMillis > WebSkinContract.STALE_AFTER_MILLIS -> STALE
                else -> LIVE
            }
    }
}
