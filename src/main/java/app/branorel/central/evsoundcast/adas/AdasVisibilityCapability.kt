/*
 * Describes whether ADAS visibility is offered in a mode, with a reason and validation flags;
 * unavailable builds a negative result for the default mode, all flags false.
 */
package app.branorel.central.evsoundcast.adas

data class AdasVisibilityCapability(
    val mode: AdasVisibilityMode,
    val available: Boolean,
    val reason: String,
    val profileId: String? = null,
    val firmwareMatched: Boolean = false,
    val alertCoverageVerified: Boolean = false,
    val recoveryValidated: Boolean = false,
    val physicalValidationVerified: Boolean = false,
) {
    companion object {
        fun unavailable(reason: String) = AdasVisibilityCapability(
            mode = AdasVisibilityMode.BRANOREL_WITH_OEM_ADAS,
            available = false,
            reason = reason,
        )
    }
}
