/*
 * The signed content of an app-update manifest (the payload of its compact JWS), decoded strictly
 * by AppUpdateManifestVerifier: every key is required and no other key is accepted.
 */
package app.branorel.central.platform.update

import kotlinx.serialization.Serializable

@Serializable
data class AppUpdateManifest(
    val schemaVersion: String,
    val releaseId: String,
    val packageName: String,
    val channel: String,
    val versionCode: Long,
    val versionName: String,
    val minimumSupportedVersionCode: Long,
    val sha256: String,
    val sizeBytes: Long,
    val releaseNotes: AppUpdateReleaseNotes,
    val publishedAt: String,
    val downloadUrl: String,
    val mandatory: Boolean,
)
