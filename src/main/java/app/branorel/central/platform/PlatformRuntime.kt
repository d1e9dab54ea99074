/*
 * Maps platform errors for display. API exceptions are reduced to a PlatformErrorCode, and each
 * code resolves to a localized string resource id.
 */
package app.branorel.central.platform

import androidx.annotation.StringRes
import app.branorel.central.R
import app.branorel.central.platform.api.ApiException

@StringRes
fun PlatformErrorCode.stringResource(): Int = when (this) {
    PlatformErrorCode.AUTHENTICATION_REQUIRED -> R.string.platform_error_authentication_required
    PlatformErrorCode.FORBIDDEN -> R.string.platform_error_forbidden
    PlatformErrorCode.NOT_FOUND -> R.string.platform_error_not_found
    PlatformErrorCode.CONFLICT -> R.string.platform_error_conflict
    PlatformErrorCode.RATE_LIMITED -> R.string.platform_error_rate_limited
    PlatformErrorCode.SERVICE_UNAVAILABLE -> R.string.platform_error_service_unavailable
    PlatformErrorCode.NETWORK -> R.string.platform_error_network
    PlatformErrorCode.CONFIGURATION -> R.string.platform_error_configuration
    PlatformErrorCode.PAIRING_REQUIRED -> R.string.platform_error_pairing_required
    PlatformErrorCode.PURCHASE_FAILED -> R.string.platform_error_purchase_failed
    PlatformErrorCode.UNEXPECTED -> R.string.platform_error_unexpected
}

private fun ApiException.toPlatformError(): PlatformErrorCode = when (this) {
    is ApiException.Network -> PlatformErrorCode.NETWORK
    is ApiException.Configuration, is ApiException.InsecureEndpoint -> PlatformErrorCode.CONFIGURATION
    is ApiException.Http -> when {
        statusCode == 401 -> PlatformErrorCode.AUTHENTICATION_REQUIRED
        statusCode == 403 -> PlatformErrorCode.FORBIDDEN
        statusCode == 404 -> PlatformErrorCode.NOT_FOUND
        statusCode == 409 -> PlatformErrorCode.CONFLICT
        statusCode == 429 -> PlatformErrorCode.RATE_LIMITED
        statusCode >= 500 -> PlatformErrorCode.SERVICE_UNAVAILABLE
        else -> PlatformErrorCode.UNEXPECTED
    }
    else -> PlatformErrorCode.UNEXPECTED
}
