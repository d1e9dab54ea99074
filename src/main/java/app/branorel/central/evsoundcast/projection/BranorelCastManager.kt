/*
 * Declares the log tag, private to this file.
 */
package app.branorel.central.evsoundcast.projection

private const val TAG = "BRANOREL_CLUSTER"
