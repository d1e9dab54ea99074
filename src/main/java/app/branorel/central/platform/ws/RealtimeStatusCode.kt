/*
 * Transport states passed to onTransport, including a fallback to polling.
 */
package app.branorel.central.platform.ws

enum class RealtimeStatusCode {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    FALLING_BACK_TO_POLLING,
}
