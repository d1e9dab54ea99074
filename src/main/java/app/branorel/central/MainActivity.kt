/*
 * Hosts the app's single Compose screen. On first run it shows a language picker, saves the choice
 * and recreates itself. On later runs it starts DriveNoiseService and shows a timed splash once
 * per process, then AppRoot. The CarApi instance and a revision counter are exposed to the UI, and
 * each resume bumps the counter so AppRoot recomposes and can check permissions again.
 */
package app.branorel.central

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.branorel.central.byd.CarApi
import app.branorel.central.evsoundcast.recovery.ClusterStartupRecovery
import app.branorel.central.platform.update.AppUpdateRuntime
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    /**
     * Compose-observed counter that changes only in onResume; it is passed into AppRoot so every
     * return to the foreground forces a recomposition.
     */
    var permissionRefreshRevision by mutableIntStateOf(0)
        private set

    lateinit var carApi: CarApi
        private set

    /**
     * Wrapping before super means resources resolve with the saved language, and recreate() after
     * a choice runs this again.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguagePreferences.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        carApi = CarApi(this)
        configureSystemBars()
        // True until a language has been saved; the recovery launch and the foreground service are
        // skipped until then.
        val firstLaunch = !AppLanguagePreferences.isSelected(this)
        if (!firstLaunch) {
            ClusterStartupRecovery.launchIfNeeded(this)
            ContextCompat.startForegroundService(
                this,
                Intent(this, DriveNoiseService::class.java)
                    .setAction(DriveNoiseService.ACTION_START)
            )
        }
        // The splash is shown only once per process
        val cameFromLauncher = !firstLaunch && !startupSplashClaimed.getAndSet(true)
        setContent {
            // Starts visible only for the first onCreate in the process, so a recreated activity
            // goes straight to AppRoot; after 2000 ms the effect flips it and AppRoot replaces the
            // splash.
            var showStartupSplash by remember { mutableStateOf(cameFromLauncher) }
            LaunchedEffect(Unit) {
                if (showStartupSplash) {
                    delay(STARTUP_SPLASH_MS)
                    showStartupSplash = false
                }
            }
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(Modifier.fillMaxSize(), color = Color(0xFF0B0E14)) {
                    if (firstLaunch) {
                        LanguageSelectionScreen { language ->
                            AppLanguagePreferences.save(this, language)
                            // Rebuilds the activity, so firstLaunch becomes false and the normal
                            // startup path runs.
                            recreate()
                        }
                    } else if (showStartupSplash) {
                        BranoRelSplashScreen()
                    } else {
                        AppRoot(carApi, permissionRefreshRevision)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        permissionRefreshRevision++
        DriveNoiseRuntime.refreshTelemetryPermissions()
        // The overlay is marked only when overlay permission is granted, which the user may have
        // changed while away.
        if (Settings.canDrawOverlays(this)) DriveNoiseOverlay.markActivityVisible(this)
        if (AppLanguagePreferences.isSelected(this)) {
            ClusterStartupRecovery.reopenChosenSkin(this)
        }
        AppUpdateRuntime.onHostResume(this)
    }

    private fun configureSystemBars() {
        // Keeps content inset inside the system bars instead of drawing edge to edge.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            show(WindowInsetsCompat.Type.systemBars())
        }
    }

    companion object {
        private const val STARTUP_SPLASH_MS = 2_000L
        /**
         * Process-wide flag; getAndSet returns the old value, so only the first caller sees false.
         */
        private val startupSplashClaimed = AtomicBoolean(false)
    }
}
