package app.branorel.central

import android.app.Application
import android.content.Context
import android.view.WindowManager
import androidx.compose.ui.platform.ComposeView
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class DriveNoiseOverlayTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val windows: ShadowWindowManagerImpl = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))

    /** Lets the overlay's recomposer finish shutting down, or later Compose tests never go idle. */
    @After
    fun shutdown() {
        DriveNoiseOverlay.shutdown()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun attachShowsTheLogoOverOtherAppsAndShutdownRemovesIt() {
        ShadowSettings.setCanDrawOverlays(true)
        DriveNoiseOverlay.attach(app)
        DriveNoiseOverlay.attach(app)
        ShadowLooper.idleMainLooper()
        val view = windows.views.single()
        assertTrue(view is ComposeView)
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, (view.layoutParams as WindowManager.LayoutParams).type)
        DriveNoiseOverlay.shutdown()
        assertTrue(windows.views.isEmpty())
    }

    @Test
    fun attachWithoutPermissionWaitsForTheActivityAndShutdownCancelsIt() {
        ShadowSettings.setCanDrawOverlays(false)
        DriveNoiseOverlay.attach(app)
        assertTrue(windows.views.isEmpty())
        ShadowSettings.setCanDrawOverlays(true)
        DriveNoiseOverlay.markActivityVisible(app)
        assertEquals(1, windows.views.size)
        DriveNoiseOverlay.shutdown()
        DriveNoiseOverlay.markActivityVisible(app)
        assertTrue(windows.views.isEmpty())
    }
}
