/*
 * Outcome of manifest parsing: a manifest, or a rejection reason.
 */
package app.branorel.central.webskin

internal sealed interface WebSkinManifestResult {
    data class Valid(val manifest: WebSkinManifest) : WebSkinManifestResult
    data class Invalid(val reason: String) : WebSkinManifestResult
}
