/*
 * Handle returned by connect and subscribe, ended by calling close.
 */
package app.branorel.central.platform.ws

fun interface RealtimeSubscription {
    fun close()
}
