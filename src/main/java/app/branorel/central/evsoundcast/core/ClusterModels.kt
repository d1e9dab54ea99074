/*
 * Treats PresentationUnconfirmed and RecoveryPending as the only states that have a projection
 * session and the only ones that give a display id.
 */
package app.branorel.central.evsoundcast.core

fun BranorelCastState.hasProjectionSession(): Boolean =
    this is BranorelCastState.PresentationUnconfirmed || this is BranorelCastState.RecoveryPending

fun BranorelCastState.displayIdOrNull(): Int? =
    when (this) {
        is BranorelCastState.PresentationUnconfirmed -> displayId
        is BranorelCastState.RecoveryPending -> displayId
        else -> null
    }
