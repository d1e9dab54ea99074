/*
 * Counts taps on the garage logo. Taps closer together than LOGO_TAP_WINDOW_MS add up; the
 * LOGO_TAPS_TO_UNLOCK-th in a row unlocks the hidden tools and starts the count again.
 */
package app.branorel.central

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState

internal const val LOGO_TAPS_TO_UNLOCK = 5
internal const val LOGO_TAP_WINDOW_MS = 1_500L

/** The count after a tap at [nowMillis], given the count so far and the previous tap's time. */
internal fun nextLogoTap(count: Int, lastTapMillis: Long, nowMillis: Long): LogoTapState {
    val taps = if (count > 0 && nowMillis - lastTapMillis <= LOGO_TAP_WINDOW_MS) count + 1 else 1
    return if (taps >= LOGO_TAPS_TO_UNLOCK) LogoTapState(0, true) else LogoTapState(taps, false)
}

internal fun registerTap(
    onLogoActivated: () -> Unit,
    lastLogoTapMillis: MutableLongState,
    logoTaps: MutableIntState,
) {
    val now = SystemClock.elapsedRealtime()
    val state = nextLogoTap(logoTaps.intValue, lastLogoTapMillis.longValue, now)
    lastLogoTapMillis.longValue = now
    logoTaps.intValue = state.count
    if (state.unlocked) onLogoActivated()
}
