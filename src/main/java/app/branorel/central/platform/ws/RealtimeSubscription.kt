/*
 * Handle returned by connect and subscribe, ended by calling close.
 */
package app.branorel.central.platform.ws

interface RealtimeSubscription {
    fun close()
}
