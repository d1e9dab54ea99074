/*
 * Turns the platform ANDROID_ID into a SHA-256 fingerprint with a fixed prefix, so the raw
 * identifier never leaves read(). A missing, blank or rejected value yields null instead of an
 * identity.
 */
package app.branorel.central.platform.device

import android.content.ContentResolver
import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

/** Reads the ANDROID_ID boundary and returns only a salted fingerprint. */
class AndroidHardwareIdentityProvider(context: Context) {
    private val contentResolver: ContentResolver = context.applicationContext.contentResolver

    fun read(): DeviceHardwareIdentity? {
        // Trimming and lowercasing come before the checks, so differences in case or whitespace
        // give the same fingerprint.
        val raw = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            ?.trim()
            ?.lowercase()
            ?.takeIf { it.isNotEmpty() && it != BROKEN_ANDROID_ID }
            ?: return null
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("branorel.hardware-identity/v1\nandroid_id\n$raw".toByteArray(Charsets.UTF_8))
        // Each byte is masked to 0..255 and printed as two hex digits, giving 64 characters after
        // the sha256: prefix.
        val fingerprint = "sha256:${digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }}"
        return DeviceHardwareIdentity(
            provider = "android_id",
            valueHash = fingerprint,
            version = 1,
        )
    }

    private companion object {
        const val BROKEN_ANDROID_ID = "9774d56d682e549c"
    }
}
