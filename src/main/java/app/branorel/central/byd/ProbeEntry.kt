/*
 * Record pairing a device and a method name with a textual value.
 */
package app.branorel.central.byd

data class ProbeEntry(val device: String, val method: String, val value: String)
