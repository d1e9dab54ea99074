/*
 * Startup decisions rest on local provisioning: the overlay needs provisioning plus audio
 * authorization, and pairing shows only when unprovisioned and the server reports "unclaimed".
 */
package app.branorel.central.platform

fun shouldAttachOverlay(localProvisioned: Boolean, audioAuthorized: Boolean): Boolean =
    hasLocalProvisioning(localProvisioned) && audioAuthorized

fun shouldShowPairing(localProvisioned: Boolean, remoteDeviceStatus: String?): Boolean =
    !hasLocalProvisioning(localProvisioned) && remoteDeviceStatus == "unclaimed"

fun hasLocalProvisioning(localProvisioned: Boolean): Boolean =
    localProvisioned
