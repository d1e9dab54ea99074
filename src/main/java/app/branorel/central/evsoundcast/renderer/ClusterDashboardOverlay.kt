/*
 * Puts the chosen dashboard on the instrument-cluster display: a window of the application-overlay
 * type made through a context of that display, filling it, neither focusable nor touchable, whose
 * Compose content (ClusterDashboardContent) is hosted by its own OverlayComposeOwner since no
 * activity runs there. show reports whether the window was added; remove takes it away and ends
 * the owner. Called on the main thread by DriveNoiseService.
 */
package app.branorel.central.evsoundcast.renderer

import android.content.Context
import android.graphics.PixelFormat
import android.util.Log
import android.view.Display
import android.view.WindowManager
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import app.branorel.central.cluster.ClusterDashboardContent

class ClusterDashboardOverlay(
    context: Context,
    display: Display,
    private val dashboardId: String,
) {
    private val displayContext = context.createDisplayContext(display)
    private val windowManager = displayContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val owner = OverlayComposeOwner()
    private var view: ComposeView? = null

    fun show(): Boolean {
        if (view != null) return true
        val composeView = ComposeView(displayContext).apply {
            setViewTreeLifecycleOwner(owner)
            setViewTreeSavedStateRegistryOwner(owner)
            setViewTreeViewModelStoreOwner(owner)
            setContent { ClusterDashboardContent(dashboardId) }
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.OPAQUE,
        )
        return runCatching { windowManager.addView(composeView, params) }
            .onSuccess {
                owner.start()
                view = composeView
            }
            .onFailure {
                Log.e("BRANOREL_CLUSTER", "overlay da dashboard não pôde ser criado", it)
                owner.destroy()
            }
            .isSuccess
    }

    fun remove() {
        view?.let { runCatching { windowManager.removeView(it) } }
        view = null
        owner.destroy()
    }
}
