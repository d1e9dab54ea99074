/*
 * Position snapshot; accuracyM and speedKmh are null when the reading lacked them.
 */
package app.branorel.central.monitoring

data class LocationFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyM: Float?,
    val speedKmh: Float?,
    val timeMillis: Long
)
