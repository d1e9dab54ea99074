/*
 * Module-internal result carrying a success flag and a detail text.
 */
package app.branorel.central.evsoundcast.transport

internal data class RccSelectionResult(val success: Boolean, val detail: String)
