/*
 * Writes the fragment's QR bitmap to the given stream as a JPEG at quality 90; the stream is not
 * closed here.
 */
package cc.axyz.obrolio.fragment

import android.graphics.Bitmap

import java.io.OutputStream

class ImageSaveLambda(private val fragment: FirstFragment) : Function1<OutputStream, Unit> {
    override fun invoke(saveImage: OutputStream) {
        fragment.createQrBitmap()
            .compress(Bitmap.CompressFormat.JPEG, 90, saveImage)
    }
}
