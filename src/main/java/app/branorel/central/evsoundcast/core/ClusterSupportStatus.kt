/*
 * Outcomes of the cluster support check; only SUPPORTED makes the result's supported flag true.
 */
package app.branorel.central.evsoundcast.core

enum class ClusterSupportStatus {
    SUPPORTED,
    ADB_DISABLED,
    PROXY_UNAVAILABLE,
    AUTOCONTAINER_UNAVAILABLE,
    DISPLAY_NOT_CREATED,
    UNSUPPORTED_FIRMWARE,
    UNKNOWN_ERROR,
}
