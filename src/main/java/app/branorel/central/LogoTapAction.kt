/*
 * Wraps the logo callback and its two tap-tracking states in a no-argument function that forwards
 * them to registerTap on each call.
 */
package app.branorel.central

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState

internal class LogoTapAction(
    private val onLogoActivated: () -> Unit,
    private val lastLogoTapMillis: MutableLongState,
    private val logoTaps: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        registerTap(onLogoActivated, lastLogoTapMillis, logoTaps)
    }
}
