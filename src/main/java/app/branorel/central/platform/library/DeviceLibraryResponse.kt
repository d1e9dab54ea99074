/*
 * Serializable wrapper holding the list of device library entries in one response.
 */
package app.branorel.central.platform.library

import kotlinx.serialization.Serializable

@Serializable
public data class DeviceLibraryResponse(val items: List<DeviceLibraryItem>)
