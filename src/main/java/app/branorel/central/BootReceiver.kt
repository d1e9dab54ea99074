/*
 * On boot completion, reads the saved cluster preferences and lets bootClusterAction choose
 * between reopening the skin, restoring the original cluster or doing nothing. The choice is
 * turned into an action string on an intent that starts DriveNoiseService in the foreground.
 */
package app.branorel.central

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import app.branorel.central.evsoundcast.projection.ClusterPreferences
import app.branorel.central.evsoundcast.recovery.BootClusterAction
import app.branorel.central.evsoundcast.recovery.bootClusterAction

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other broadcast is ignored.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        val preferences = ClusterPreferences(context)
        val action = bootClusterAction(
            preferences.autoReopen,
            preferences.dashboard != null,
            preferences.recoveryPending,
            preferences.recoveryStage,
        )
        val serviceAction = when (action) {
            BootClusterAction.ReopenSkin -> DriveNoiseService.ACTION_REOPEN_CLUSTER
            BootClusterAction.RestoreOriginal -> DriveNoiseService.ACTION_RESTORE_CLUSTER
            // Returns without starting the service, so nothing runs at boot.
            BootClusterAction.Nothing -> return
        }
        // A service started this way must call startForeground soon, as Android requires.
        ContextCompat.startForegroundService(
            context,
            Intent(context, DriveNoiseService::class.java).setAction(serviceAction),
        )
    }
}
