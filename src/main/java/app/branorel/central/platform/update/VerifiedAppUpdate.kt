/*
 * Pairs an update manifest with whether installing it is mandatory.
 */
package app.branorel.central.platform.update

data class VerifiedAppUpdate(
    val manifest: AppUpdateManifest,
    val effectiveMandatory: Boolean,
)
