/*
 * Cluster reopens only when auto-reopen is on and a dashboard exists.
 */
@file:JvmName("BootReceiverKt")

package app.branorel.central

fun shouldReopenCluster(autoReopen: Boolean, hasDashboard: Boolean): Boolean {
    return autoReopen && hasDashboard
}
