/*
 * Merges a freshly fetched vehicle list with the previously selected vehicle, optionally keeping
 * only one manufacturer, matched without regard to case.
 */
@file:JvmName("VehicleProfileRuntimeKt")

package app.branorel.central.telemetry

fun reconcileVehicleProfiles(
    remote: List<BydVehicle>,
    previous: BydVehicle?,
    manufacturer: String? = null,
): Pair<List<BydVehicle>, BydVehicle?> {
    val filteredRemote = if (manufacturer == null) {
        remote
    } else {
        remote.filter { it.manufacturer.equals(manufacturer, ignoreCase = true) }
    }
    val selected = previous?.takeIf {
        manufacturer == null || it.manufacturer.equals(manufacturer, ignoreCase = true)
    }
    val remoteSelected = selected?.let { cached ->
        filteredRemote.firstOrNull { it.id == cached.id } ?: cached
    }
    // Example: remote ids are A and B, and the previous vehicle C matches the filter, so C stays
    // selected and the list becomes C, A, B; a previous vehicle of another manufacturer drops the
    // selection.
    val vehicles = if (remoteSelected == null || filteredRemote.any { it.id == remoteSelected.id }) {
        filteredRemote
    } else {
        listOf(remoteSelected) + filteredRemote
    }
    return vehicles to remoteSelected
}
