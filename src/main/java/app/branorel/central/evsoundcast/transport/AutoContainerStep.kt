/*
 * One AutoContainer command value plus the pause, in milliseconds, taken after sending it.
 */
package app.branorel.central.evsoundcast.transport

data class AutoContainerStep(val info: Int, val delayAfterMillis: Long = 0)
