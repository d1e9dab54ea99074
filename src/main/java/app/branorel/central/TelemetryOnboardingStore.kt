/*
 * Stores whether the API warning was acknowledged in private SharedPreferences; the flag reads
 * false until acknowledgeApiWarning sets it to true.
 */
package app.branorel.central

import android.content.Context

object TelemetryOnboardingStore {
    private const val PREFERENCES = "telemetry_onboarding"
    private const val API_WARNING_ACKNOWLEDGED = "api_warning_acknowledged"

    fun isApiWarningAcknowledged(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getBoolean(API_WARNING_ACKNOWLEDGED, false)

    fun acknowledgeApiWarning(context: Context) {
        // apply() writes to disk asynchronously, but the in-memory value updates immediately, so a
        // later read returns true.
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(API_WARNING_ACKNOWLEDGED, true)
            .apply()
    }
}
