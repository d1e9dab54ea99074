/*
 * Result of a proxied call: a success flag plus optional error text and payload.
 */
package app.branorel.central.evsoundcast.transport

data class ProxyResponse(
    val success: Boolean,
    val error: String? = null,
    val payload: String? = null
)
