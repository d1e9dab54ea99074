/*
 * Wraps one skin identifier as a serializable object.
 */
package app.branorel.central.webskin

import kotlinx.serialization.Serializable

/**
 * skinId has no default, so decoding requires it.
 */
@Serializable
data class SkinIdRequest(
    val skinId: String
)
