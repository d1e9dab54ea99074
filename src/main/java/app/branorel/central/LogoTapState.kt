/*
 * Records how many times the logo was tapped and whether that unlocked.
 */
package app.branorel.central

internal data class LogoTapState(
    val count: Int,
    val unlocked: Boolean,
)
