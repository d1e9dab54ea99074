/*
 * Hands pairing for a product to PlatformRuntime, which creates it and then polls it.
 */
package app.branorel.central.platform

internal suspend fun CentralPlatform.runPairing(productId: String?) {
    PlatformRuntime.createAndPollPairing(this, productId)
}
