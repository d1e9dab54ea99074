/*
 * Hands a product purchase to PlatformRuntime, which creates it and then polls it.
 */
package app.branorel.central.platform

internal suspend fun CentralPlatform.runPurchase(productId: String) {
    PlatformRuntime.createAndPollPurchase(this, productId)
}
