/*
 * Keeps cluster settings and two crash-recovery records in one private SharedPreferences file.
 * Plain settings (enabled, auto-reopen, dashboard) are written with asynchronous apply. The
 * recovery markers and the ADAS restore data are written with synchronous commit, and each write
 * reports success as a Boolean. The recovery fields can only change through markRecoveryPending
 * and clearRecoveryPending. The ADAS fields are set together by beginAdasRecoveryJournal and are
 * read-only properties.
 */
package app.branorel.central.evsoundcast.projection

import android.content.Context
import android.content.SharedPreferences

/** Preferências persistidas do cluster em SharedPreferences. */
class ClusterPreferences(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("drivenoise_cluster", Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, false)
        set(value) { prefs.edit().putBoolean(KEY_ENABLED, value).apply() }

    var autoReopen: Boolean
        get() = prefs.getBoolean(KEY_AUTO_REOPEN, false)
        set(value) { prefs.edit().putBoolean(KEY_AUTO_REOPEN, value).apply() }

    /**
     * Reads through fromPersisted, so renamed or unknown names are handled there. Setting null
     * stores null under the key.
     */
    var dashboard: ClusterDashboard?
        get() = ClusterDashboard.fromPersisted(prefs.getString(KEY_DASHBOARD, null))
        set(value) { prefs.edit().putString(KEY_DASHBOARD, value?.name).apply() }

    /**
     * The inner `apply` is Kotlin's scope function on the Editor, not Editor.apply. A null
     * displayId removes the key, so recoveryDisplayId then reads null. The returned Boolean comes
     * from commit.
     */
    fun markRecoveryPending(stage: String, displayId: Int? = null): Boolean =
        prefs.edit()
            .putBoolean(KEY_RECOVERY_PENDING, true)
            .putString(KEY_RECOVERY_STAGE, stage)
            .apply { if (displayId == null) remove(KEY_RECOVERY_DISPLAY_ID) else putInt(KEY_RECOVERY_DISPLAY_ID, displayId) }
            .commit()

    /**
     * Clears the pending flag and removes the stage and display id together in one commit.
     */
    fun clearRecoveryPending(): Boolean =
        prefs.edit()
            .putBoolean(KEY_RECOVERY_PENDING, false)
            .remove(KEY_RECOVERY_STAGE)
            .remove(KEY_RECOVERY_DISPLAY_ID)
            .commit()

    /**
     * The setter is private and never called here; writes go through markRecoveryPending and
     * clearRecoveryPending.
     */
    var recoveryPending: Boolean
        get() = prefs.getBoolean(KEY_RECOVERY_PENDING, false)
        private set(value) { prefs.edit().putBoolean(KEY_RECOVERY_PENDING, value).commit() }

    var recoveryStage: String?
        get() = prefs.getString(KEY_RECOVERY_STAGE, null)
        private set(value) { prefs.edit().putString(KEY_RECOVERY_STAGE, value).commit() }

    /**
     * The contains check separates "no display id" from a stored id of 0.
     */
    var recoveryDisplayId: Int?
        get() = if (prefs.contains(KEY_RECOVERY_DISPLAY_ID)) prefs.getInt(KEY_RECOVERY_DISPLAY_ID, 0) else null
        private set(value) {
            val editor: SharedPreferences.Editor = prefs.edit()
            if (value == null) editor.remove(KEY_RECOVERY_DISPLAY_ID) else editor.putInt(KEY_RECOVERY_DISPLAY_ID, value)
            editor.commit()
        }

    val adasMaskActive: Boolean
        get() = prefs.getBoolean(KEY_ADAS_MASK_ACTIVE, false)

    /**
     * As with the display id, contains tells a missing value apart from a stored 0.
     */
    val adasRestoreValue: Int?
        get() = if (prefs.contains(KEY_ADAS_RESTORE_VALUE)) prefs.getInt(KEY_ADAS_RESTORE_VALUE, 0) else null

    val adasRecoveryFingerprint: String?
        get() = prefs.getString(KEY_ADAS_RECOVERY_FINGERPRINT, null)

    val adasProfileId: String?
        get() = prefs.getString(KEY_ADAS_PROFILE_ID, null)

    /** Grava de forma síncrona os dados para restaurar a máscara ADAS. */
    fun beginAdasRecoveryJournal(profileId: String, fingerprint: String, originalValue: Int): Boolean =
        prefs.edit()
            .putBoolean(KEY_ADAS_MASK_ACTIVE, true)
            .putString(KEY_ADAS_PROFILE_ID, profileId)
            .putString(KEY_ADAS_RECOVERY_FINGERPRINT, fingerprint)
            .putInt(KEY_ADAS_RESTORE_VALUE, originalValue)
            .commit()

    /**
     * Only clears the active flag. The profile id, fingerprint and restore value stay stored.
     */
    fun markAdasMaskRestored(): Boolean =
        prefs.edit().putBoolean(KEY_ADAS_MASK_ACTIVE, false).commit()

    companion object {
        private const val KEY_ENABLED = "cluster_enabled"
        private const val KEY_AUTO_REOPEN = "cluster_auto_reopen"
        private const val KEY_DASHBOARD = "cluster_dashboard"
        private const val KEY_RECOVERY_PENDING = "cluster_recovery_pending"
        private const val KEY_RECOVERY_STAGE = "cluster_recovery_stage"
        private const val KEY_RECOVERY_DISPLAY_ID = "cluster_recovery_display_id"
        private const val KEY_ADAS_MASK_ACTIVE = "cluster_adas_mask_active"
        private const val KEY_ADAS_RESTORE_VALUE = "cluster_adas_restore_value"
        private const val KEY_ADAS_RECOVERY_FINGERPRINT = "cluster_adas_recovery_fingerprint"
        private const val KEY_ADAS_PROFILE_ID = "cluster_adas_profile_id"
    }
}
