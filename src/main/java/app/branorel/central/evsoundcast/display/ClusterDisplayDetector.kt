/*
 * Finds a wide, non-default display to use as the cluster target, either among the displays
 * already present or by waiting for a new one. Displays come from the system DisplayManager, are
 * converted by describe and filtered by isClusterCandidate. Existing displays are then ranked by
 * FissionDisplayResolver. The waiting path registers a listener, scans the current displays, and
 * completes on the first new match.
 */
package app.branorel.central.evsoundcast.display

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import app.branorel.central.evsoundcast.core.ClusterDisplayInfo
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

private const val TAG = "BRANOREL_CLUSTER_DISPLAY"

/**
 * Looks up the wide secondary display that serves as the Fission cluster target.
 */
class ClusterDisplayDetector(context: Context) {
    private val displayManager = context.applicationContext.getSystemService(DisplayManager::class.java)

    fun listDisplays(): List<ClusterDisplayInfo> {
        // Presentation displays come first, so distinctBy, which keeps the first occurrence, lists
        // them ahead of the rest; a null manager yields an empty list.
        val presentation = displayManager?.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)?.toList().orEmpty()
        val all = displayManager?.displays?.toList().orEmpty()
        return (presentation + all)
            .distinctBy { it.displayId }
            .map(::describe)
    }

    fun findExistingClusterDisplay(): ClusterDisplayInfo? = resolveClusterTarget()?.display

    /**
     * The resolver repeats these checks, so here it mainly ranks: name matches first, then largest
     * area.
     */
    fun resolveClusterTarget(): FissionDisplayTarget? =
        FissionDisplayResolver.resolve(listDisplays().filter(::isClusterCandidate))

    /**
     * Ids in baselineIds never match, so only displays absent from the baseline count; passing
     * timeoutMillis cancels the wait, which unregisters the listener.
     */
    suspend fun waitForClusterDisplay(baselineIds: Set<Int>, timeoutMillis: Long): ClusterDisplayInfo =
        withTimeout(timeoutMillis) {
            suspendCancellableCoroutine { continuation ->
                val listener = object : DisplayManager.DisplayListener {
                    override fun onDisplayAdded(displayId: Int) {
                        if (displayId in baselineIds) return
                        val info = displayManager?.getDisplay(displayId)?.let(::describe) ?: return
                        if (isClusterCandidate(info)) finish(info)
                    }
                    override fun onDisplayChanged(displayId: Int) = Unit
                    override fun onDisplayRemoved(displayId: Int) = Unit

                    fun finish(info: ClusterDisplayInfo) {
                        displayManager?.unregisterDisplayListener(this)
                        // The isActive check prevents a second resume when both the scan and an
                        // add event find a match.
                        if (continuation.isActive) continuation.resume(info)
                    }
                }
                // Registering before the scan means a display added between the two steps still
                // reaches onDisplayAdded.
                displayManager?.registerDisplayListener(listener, null)
                // A matching display may already exist before any add event arrives.
                displayManager?.displays
                    ?.map(::describe)
                    ?.firstOrNull { it.displayId !in baselineIds && isClusterCandidate(it) }
                    ?.let { found -> listener.finish(found) }
                continuation.invokeOnCancellation { displayManager?.unregisterDisplayListener(listener) }
            }
        }

    /**
     * Sizes come from the physical mode rather than the logical size, and a null name becomes an
     * empty string that matches no name hint.
     */
    private fun describe(display: Display): ClusterDisplayInfo =
        ClusterDisplayInfo(display.displayId, display.name.orEmpty(), display.mode.physicalWidth, display.mode.physicalHeight, display.flags)

    // A candidate is a non-default display with a large, at least 2:1 wide area that is either
    // named like a cluster/virtual display or flagged as a presentation display.
    private fun isClusterCandidate(display: ClusterDisplayInfo): Boolean {
        if (display.displayId == Display.DEFAULT_DISPLAY) return false
        // Example: 1920x720 has area 1,382,400 and passes because 1920 ≥ 1440; 1280x720 fails the
        // 2:1 test; 800x400 meets both limits exactly and passes.
        val area = display.width.toLong() * display.height
        val wide = display.width >= display.height * 2
        val namedLikeCluster = display.name.contains("virtual", true) || display.name.contains("fission", true) || display.name.contains("cluster", true)
        val flaggedPresentation = display.flags and Display.FLAG_PRESENTATION != 0
        return area >= 320_000 && wide && (namedLikeCluster || flaggedPresentation)
    }
}
