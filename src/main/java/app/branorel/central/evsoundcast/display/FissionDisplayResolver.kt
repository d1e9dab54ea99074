/*
 * Chooses one target from a list of plain display records without calling into Android. Displays
 * are dropped if they are the default display, smaller than 320,000 pixels, narrower than 2:1, or
 * have neither a cluster-like name nor the presentation flag. Each remaining display is labelled
 * by whether its name matched, and the best one is returned, or null when none pass.
 */
package app.branorel.central.evsoundcast.display

import app.branorel.central.evsoundcast.core.ClusterDisplayInfo

/**
 * Resolver without Android dependencies. Names are hints but not the only criterion:
 * wide geometry is required, together with a matching name or the presentation-display flag.
 */
object FissionDisplayResolver {
    /**
     * Keeps non-default, large and wide displays, then prefers those matched by name
     * and, among equals, the largest area.
     */
    fun resolve(candidates: List<ClusterDisplayInfo>): FissionDisplayTarget? =
        candidates
            .filter { it.displayId != 0 }
            .filter { it.width.toLong() * it.height >= 320_000L && it.width >= it.height * 2 }
            .filter { display ->
                val namedLikeCluster = display.name.contains("fission", true) ||
                    display.name.contains("cluster", true) ||
                    display.name.contains("virtual", true)
                // 8 is the presentation-display flag
                namedLikeCluster || (display.flags and 8 != 0)
            }
            .map { display ->
                val namedLikeCluster = display.name.contains("fission", true) ||
                    display.name.contains("cluster", true) ||
                    display.name.contains("virtual", true)
                // Every target built here has a null layerStack.
                FissionDisplayTarget(
                    display = display,
                    layerStack = null,
                    confidence = if (namedLikeCluster) {
                        FissionDisplayTarget.Confidence.NAME_AND_GEOMETRY
                    } else {
                        FissionDisplayTarget.Confidence.GEOMETRY_ONLY
                    },
                )
            }
            .sortedWith(compareByDescending<FissionDisplayTarget> {
                // Booleans sort false before true, so descending order puts name matches first,
                // and area only breaks ties. Example: a named 1920x720 display beats an unnamed
                // presentation display of 2560x1080.
                it.confidence == FissionDisplayTarget.Confidence.NAME_AND_GEOMETRY
            }.thenByDescending { it.display.width * it.display.height })
            .firstOrNull()
}
