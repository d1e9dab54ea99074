/*
 * Holds one vehicle's catalog specification as a serializable value, with text fields and optional
 * numeric ratings.
 */
package app.branorel.central.platform.catalog

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts objects with missing keys; absent numbers stay
 * null rather than zero.
 */
@Serializable
data class CatalogVehicle(
    val manufacturer: String = "",
    val model: String = "",
    val engine: String = "",
    val displacement: String = "",
    val aspiration: String = "",
    val powerHp: Int? = null,
    val topSpeedKmh: Int? = null,
    val gears: Int? = null,
    val transmission: String = "",
    val drivetrain: String = "",
)
