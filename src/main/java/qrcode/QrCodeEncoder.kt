/*
 * Builds a QR code with ZXing's writer and paints each matrix cell black or white into an ARGB
 * bitmap.
 */
package qrcode

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Encodes [content] as a QR code bitmap of [width] x [height] pixels.
 */
class QrCodeEncoder(val content: String) {
    /**
     * Passed to the writer unchanged, so error correction or margin can be set before bitmap().
     */
    val hints: MutableMap<EncodeHintType, Any> = HashMap()
    var width = 256
    var height = 256

    fun bitmap(): Bitmap {
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints)
        // Sized from the returned matrix rather than from width and height.
        val pixels = IntArray(matrix.width * matrix.height)
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                pixels[y * matrix.width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
