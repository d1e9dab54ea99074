/*
 * Serializable single-field payload holding an enrollment secret, encoded and decoded with
 * kotlinx.serialization.
 */
package app.branorel.central.platform.device

import kotlinx.serialization.Serializable

@Serializable
data class CreateDeviceEnrollmentChallengeRequest(
    val enrollmentSecret: String,
)
