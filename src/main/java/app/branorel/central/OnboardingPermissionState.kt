/*
 * Captures whether the four onboarding permissions are currently granted, as an immutable snapshot
 * built by read from a Context. Callers re-read it to see changes, and use isComplete to test that
 * all four hold.
 */
package app.branorel.central

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

import androidx.core.content.ContextCompat

data class OnboardingPermissionState(
    val overlay: Boolean,
    val location: Boolean,
    val notifications: Boolean,
    val bluetooth: Boolean,
) {
    /**
     * True only when every flag is true; a single missing grant makes it false.
     */
    val isComplete: Boolean get() = overlay && location && notifications && bluetooth

    companion object {
        /**
         * Compares the checkSelfPermission result against PERMISSION_GRANTED; any other result
         * counts as not granted.
         */
        private fun granted(context: Context, permission: String): Boolean =
            ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED

        /**
         * The overlay flag uses the Settings overlay check rather than a runtime permission
         * lookup.
         */
        fun read(context: Context): OnboardingPermissionState = OnboardingPermissionState(
            overlay = Settings.canDrawOverlays(context),
            // True if either location grant is present (fine or coarse).
            location = granted(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                granted(context, Manifest.permission.ACCESS_COARSE_LOCATION),
            // POST_NOTIFICATIONS is a runtime permission on API 33+; pre-33 it is auto-granted.
            notifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                granted(context, Manifest.permission.POST_NOTIFICATIONS),
            // BLUETOOTH_CONNECT is a runtime permission on API 31+; pre-31 it is auto-granted.
            bluetooth = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                granted(context, Manifest.permission.BLUETOOTH_CONNECT),
        )
    }
}
