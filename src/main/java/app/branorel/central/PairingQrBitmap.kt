/*
 * Suspends to build the pairing QR bitmap for a payload, always requesting size 768.
 */
package app.branorel.central

import android.graphics.Bitmap

import app.branorel.central.platform.pairing.createPairingQrBitmap

internal suspend fun loadPairingQrBitmap(payload: String): Bitmap {
    return createPairingQrBitmap(payload, 768)
}
