/*
 * The app's floating overlay: its logo over other apps while the service decides the sound may run
 * (DriveNoiseService attaches it when shouldAttachOverlay says so and shuts it down otherwise).
 * The logo is drawn with Compose outside any activity, hosted by an OverlayComposeOwner in an
 * application-overlay window; a tap opens the app. An attach asked for while the app may not draw
 * over other apps is kept and carried out when the activity, visible again with the permission,
 * calls markActivityVisible.
 */
package app.branorel.central

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import app.branorel.central.evsoundcast.renderer.OverlayComposeOwner

/** Overlay flutuante com o logo do app; chamado só na thread principal. */
object DriveNoiseOverlay {
    private const val TAG = "DriveNoiseOverlay"

    private var appContext: Context? = null
    /** True between attach and shutdown, shown or not. */
    private var wanted = false
    private var view: ComposeView? = null
    private var owner: OverlayComposeOwner? = null

    fun attach(context: Context) {
        appContext = context.applicationContext
        wanted = true
        show()
    }

    /** The activity is visible with the overlay permission: a pending attach is shown now. */
    fun markActivityVisible(context: Context) {
        appContext = context.applicationContext
        if (wanted) show()
    }

    fun shutdown() {
        wanted = false
        val v = view ?: return
        runCatching { (v.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(v) }
            .onFailure { Log.w(TAG, "remover overlay falhou", it) }
        owner?.destroy()
        view = null
        owner = null
    }

    private fun show() {
        val ctx = appContext ?: return
        if (view != null || !Settings.canDrawOverlays(ctx)) return
        val lifecycleOwner = OverlayComposeOwner()
        val composeView = ComposeView(ctx).apply {
            setViewTreeLifecycleOwner(lifecycleOwner)
            setViewTreeSavedStateRegistryOwner(lifecycleOwner)
            setViewTreeViewModelStoreOwner(lifecycleOwner)
            setContent {
                Image(
                    painter = painterResource(R.drawable.branorel_overlay_logo),
                    contentDescription = stringResource(R.string.app_name),
                    modifier = Modifier.size(56.dp).clickable { openApp(ctx) },
                )
            }
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.START }
        runCatching { (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(composeView, params) }
            .onSuccess {
                lifecycleOwner.start()
                view = composeView
                owner = lifecycleOwner
            }
            .onFailure {
                Log.w(TAG, "overlay não pôde ser mostrado", it)
                lifecycleOwner.destroy()
            }
    }

    private fun openApp(context: Context) {
        context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ?.let(context::startActivity)
    }
}
