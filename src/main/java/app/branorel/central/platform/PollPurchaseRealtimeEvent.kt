/*
 * Hands a realtime purchase-state event's session id and expiry to PlatformRuntime to keep polling
 * that purchase.
 */
package app.branorel.central.platform

import app.branorel.central.platform.ws.PurchaseStateEvent

internal suspend fun CentralPlatform.pollPurchaseRealtimeEvent(event: PurchaseStateEvent, expiresAtMillis: Long) {
    PlatformRuntime.pollPurchase(this, event.sessionId, expiresAtMillis)
}
