/*
 * Renders a non-blank payload as a square black-and-white QR bitmap. ZXing encodes the payload
 * into a bit matrix at the requested size, and each cell is then copied into an ARGB_8888 bitmap.
 */
package app.branorel.central.platform.pairing

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlin.text.Charsets

internal fun createPairingQrBitmap(payload: String, sizePixels: Int): Bitmap {
    require(payload.isNotBlank()) { "QR payload must not be blank" }
    // The bounds cap the pixel buffer; at 2048 it holds 4,194,304 ints.
    require(sizePixels in 128..2048) { "QR size is outside the supported range" }

    val matrix = QRCodeWriter().encode(
        payload,
        BarcodeFormat.QR_CODE,
        sizePixels,
        sizePixels,
        mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 2,
            EncodeHintType.CHARACTER_SET to Charsets.UTF_8.name(),
        ),
    )
    val pixels = IntArray(sizePixels * sizePixels)
    for (y in 0 until sizePixels) {
        val rowOffset = y * sizePixels
        for (x in 0 until sizePixels) {
            // The matrix is read as x then y, while the array is row-major; at size 128, x=3 and
            // y=1 land at index 131.
            pixels[rowOffset + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
        }
    }

    return Bitmap.createBitmap(sizePixels, sizePixels, Bitmap.Config.ARGB_8888).apply {
        setPixels(pixels, 0, sizePixels, 0, 0, sizePixels, sizePixels)
    }
}
