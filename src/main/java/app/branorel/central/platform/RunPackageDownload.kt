/*
 * Runs one encrypted package download, then releases the shared activeDownload slot even if the
 * download throws.
 */
package app.branorel.central.platform

internal suspend fun CentralPlatform.runPackageDownload(productId: String, generation: Long) {
    try {
        PlatformRuntime.downloadEncryptedPackage(this, productId, generation)
    } finally {
        // Only clear the slot if it still belongs to this download generation.
        synchronized(PlatformRuntime.lock) {
            // If a newer download has taken the slot, its generation differs, so this one leaves
            // it alone.
            val active = PlatformRuntime.activeDownload
            if (active?.generation == generation) PlatformRuntime.activeDownload = null
        }
    }
}
