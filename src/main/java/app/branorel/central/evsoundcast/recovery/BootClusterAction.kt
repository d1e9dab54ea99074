/*
 * Names the three actions a boot-time cluster decision can take.
 */
package app.branorel.central.evsoundcast.recovery

internal enum class BootClusterAction {
    ReopenSkin,
    RestoreOriginal,
    Nothing
}
