/*
 * Lists the ADAS display modes a capability can report.
 */
package app.branorel.central.evsoundcast.adas

enum class AdasVisibilityMode {
    OEM_ORIGINAL,
    BRANOREL_WITH_OEM_ADAS,
    BRANOREL_NATIVE_ADAS_PANE_HIDDEN,
    BRANOREL_OWN_INDICATORS
}
